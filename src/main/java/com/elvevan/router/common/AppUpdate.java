/*
 * Checks a server for a newer build of the app, shows an update dialog, downloads the package and
 * hands it to the system installer, as a React Native module. appCheckUpdate applies its guards
 * and a throttle, then through HandlerUtil builds an UpdateAppManager with AppUpdateHttpManager
 * and the package parameters. parseJson turns the server's "result" object into an UpdateAppBean,
 * using haveUpdate, isSilent and isConstraint to decide what it holds. The "share" preferences
 * keep an ignored version and a last reminded version and time, separately for the gray and normal
 * channels; the dialog listeners write them and the ignore and silent checks read them.
 * mHasDialogShowed, mCheckIgnore and dialog are fields shared by every call and callback.
 */
package com.elvevan.router.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.elvevan.router.R;
import com.elvevan.router.net.HttpRequest;
import com.elvevan.router.util.ApkUtils;
import com.elvevan.router.util.HandlerUtil;
import com.elvevan.router.util.Logger;
import com.elvevan.router.view.UpdateDialog;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.vector.update_app.UpdateAppBean;
import com.vector.update_app.UpdateAppManager;
import com.vector.update_app.UpdateCallback;
import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS calls reach it through appCheckUpdate; the Promise resolves true only when the library
 * reports a new version, and false in every other case.
 */
public class AppUpdate extends ReactContextBaseJavaModule {

    private static final String TAG = AppUpdate.class.getSimpleName();
    private ReactApplicationContext mContext;

    /**
     * Cached by getInstance, but the constructor is public, so other instances can still be made.
     */
    private static AppUpdate mInstance = null;

    /**
     * Wall-clock time in ms of the last check that passed the guards; 0 until the first one.
     */
    private long lastCheckTime = 0;

    private SharedPreferences mPref;
    // 非灰度
    public static final String PREF_KEY_IGNOREVERSION = "ignoreVersion";
    public static final String PREF_KEY_LASTREMIND_VERSION = "lastRemindVersion";
    public static final String PREF_KEY_LASTREMIND_TIME = "lastRemindTime";
    // 灰度
    public static final String PREF_KEY_IGNOREVERSION_GRAY = "ignoreVersionGray";
    public static final String PREF_KEY_LASTREMIND_VERSION_GRAY = "lastRemindVersionGray";
    public static final String PREF_KEY_LASTREMIND_TIME_GRAY = "lastRemindTimeGray";

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    public static final long REMIND_TIME_MS = 7 * 24 * 60 * 60 * 1000L;//七天

    /**
     * Set in the dialog's onCreate and never cleared here, so after the first dialog every check
     * with checkIgnore true resolves false at once.
     */
    private boolean mHasDialogShowed = false;
    /**
     * Written by every call and cleared by parseJson for forced updates; hasNewApp reads the value
     * as parseJson left it.
     */
    private boolean mCheckIgnore;

    public AppUpdate(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // Private preferences file "share" that holds the ignore and remind keys.
        mPref = getReactApplicationContext().getSharedPreferences("share", Context.MODE_PRIVATE);
    }

    /**
     * Creates the instance lazily with no synchronization; the context of later calls is ignored.
     */
    public static AppUpdate getInstance(ReactApplicationContext reactContext) {
        if (mInstance == null) {
            mInstance = new AppUpdate(reactContext);
        }
        return mInstance;
    }

    @Override
    public String getName() {
        return "AppUpdate";
    }

    /**
     * Only the gray channel sends the X-Authorization token; normal checks carry only
     * Content-Type.
     */
    private Map<String, String> getUpdateHeaders(boolean isGray) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (isGray) {
            headers.put("X-Authorization", HttpRequest.getToken());
        }

        return headers;
    }

    /**
     * Each value is sent as a string, the version code included, because the HTTP manager takes a
     * String map.
     */
    private Map<String, String> getUpdateParams() {
        String packageName = ApkUtils.getPackageName(mContext);
        int versionCode = ApkUtils.getVersionCode(mContext);

        Map<String,String> params = new HashMap<>();
        params.put("packageName", packageName);
        params.put("os", "0");
        params.put("versionCode", String.valueOf(versionCode));
        return params;
    }

    @ReactMethod
    public void appCheckUpdate(final boolean checkIgnore, final boolean isGray, final String url, Promise promise){
        Logger.d("appCheckUpdate, url: " + url);
        mCheckIgnore = checkIgnore;
        //避免app自动去检查更新重复弹框
        if (checkIgnore && mHasDialogShowed) {
            Log.i(TAG, "App update dialog has showed !");
            promise.resolve(false);
            return;
        }

        // The builder and the dialog both need the current activity, so a missing one ends the
        // check before any request is made.
        if(TextUtils.isEmpty(url) || mContext.getCurrentActivity() == null){
            Logger.d("url为空或者CurrentActivity为null");
            promise.resolve(false);
            return;
        }

        // Throttle: a call at t=1000 followed by one at t=1300 is rejected because 300 < 500.
        // Rejected calls do not move lastCheckTime.
        if (System.currentTimeMillis() - lastCheckTime < 500) {
            Logger.d("checkUpdateInternal too frequent");
            promise.resolve(false);
            return;
        }
        lastCheckTime = System.currentTimeMillis();

        final AppUpdateHttpManager manager = new AppUpdateHttpManager();
        manager.setHeaders(getUpdateHeaders(isGray));

        // Building and starting the check runs inside the HandlerUtil runnable. Any exception
        // thrown there reaches the catch at the end and resolves false.
        HandlerUtil.getInstance().run(new Runnable() {
            @Override
            public void run() {
                try {
                    UpdateAppManager updateAppManager = new UpdateAppManager.Builder()
                            .setActivity(mContext.getCurrentActivity())
                            .setUpdateUrl(url)
                            .setParams(getUpdateParams())
                            .setHttpManager(manager)
                            .setTopPic(R.mipmap.top_update)
                            .setThemeColor(0xffff7958)
                            .build();

                    updateAppManager.checkNewApp(new UpdateCallback() {
                        /**
                         * 没有新版本
                         */
                        @Override
                        protected void noNewApp(String error) {
                            // The library's own handling runs first, then JS is told there is no
                            // update.
                            super.noNewApp(error);
                            Logger.e("app check update fail:" + error);
                            promise.resolve(false);
                        }

                        /**
                         * 解析json,自定义協議
                         *
                         * @param json 服务器返回的json
                         * @return
                         */
                        @Override
                        protected UpdateAppBean parseJson(String json) {
                            // An invalid body, or one with no "result" object, throws
                            // JSONException. That is caught, and the bean is returned unfilled.
                            Logger.d("appCheckUpdate UpdateAppManager parseJson json: " + json);

                            UpdateAppBean updateAppBean = new UpdateAppBean();
                            try {
                                int model;
                                JSONObject txt = new JSONObject(json);
                                if (txt != JSONObject.NULL) {
                                    JSONObject result = txt.getJSONObject("result");
                                    if (result != JSONObject.NULL) {
                                        // optInt gives 0 when "model" is missing, so such a
                                        // response counts as an optional update.
                                        model = result.optInt("model");
                                        //强制更新不可以忽略检查更新
                                        if (isConstraint(model) && mCheckIgnore == true) {
                                            mCheckIgnore = false;
                                        }

                                        String newVersion = result.optString("versionName");
                                        // 非静默检查时不做判断（点击按钮检查或定时任务检查）
                                        boolean hasUpdate = haveUpdate(mCheckIgnore, "yes", newVersion, isGray);
                                        // 静默检查(app冷启动检查)
                                        if (!isSilent(mCheckIgnore, isGray, model, newVersion)) {
                                            updateAppBean.setUpdate(hasUpdate == true ? "Yes" : "No")
                                                    .setNewVersion(result.optString("versionName"))
                                                    .setApkFileUrl(result.optString("downloadUrl"))
                                                    .setUpdateLog(result.optString("record"))
                                                    .setConstraint(isConstraint(model));
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            return updateAppBean;
                        }

                        /**
                         * 有新版本
                         * @param updateApp        新版本信息
                         * @param updateAppManager APP更新管理器
                         */
                        @Override
                        protected void hasNewApp(UpdateAppBean updateApp, UpdateAppManager updateAppManager) {
                            // Resolves before the dialog guards, so JS gets true even when no
                            // dialog ends up being shown.
                            promise.resolve(true);
                            //避免app自动去检查更新重复弹框
                            if (mCheckIgnore && mHasDialogShowed) {
                                return;
                            }
                            // The dialog field is shared across checks, so a second result that
                            // arrives while a dialog is open is dropped here.
                            if (dialog != null && dialog.isShowing()) {
                                return;
                            }

                            // Replaces the shared field; the download callbacks below always use
                            // whatever dialog it holds when they run.
                            dialog = new UpdateDialog(mContext.getCurrentActivity(), updateApp);
                            dialog.setListener(new UpdateDialog.VersionListerner() {
                                @Override
                                public void onCreate() {
                                    Logger.d("onCreate isGray = " + isGray);
                                    if (mHasDialogShowed == false) {
                                        mHasDialogShowed = true;

                                    }
                                    // Records which version was shown and when, for this channel.
                                    // isSilent reads these to stay quiet for seven days about the
                                    // same version.
                                    SharedPreferences.Editor editor = mPref.edit();
                                    long nowTime = System.currentTimeMillis();
                                    if(isGray){
                                        editor.putString(PREF_KEY_LASTREMIND_VERSION_GRAY, updateApp.getNewVersion());
                                        editor.putLong(PREF_KEY_LASTREMIND_TIME_GRAY, nowTime);
                                    }else{
                                        editor.putString(PREF_KEY_LASTREMIND_VERSION, updateApp.getNewVersion());
                                        editor.putLong(PREF_KEY_LASTREMIND_TIME, nowTime);
                                    }

                                    editor.apply();
                                }

                                @Override
                                public void startDownload() {
                                    // The download goes through the same UpdateAppManager that
                                    // performed the check.
                                    updateAppManager.download(new DownloadService.DownloadCallback() {
                                        @Override
                                        public void onStart() {
                                        }

                                        public void onProgress(final float progress, long total) {
                                            Log.i(TAG, "onProgress: ");
                                            HandlerUtil.getInstance().run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The fraction is scaled and truncated to an int,
                                                    // e.g. 0.427 becomes 42, and the update is posted
                                                    // through HandlerUtil.
                                                    dialog.updateProgress((int)(progress*100));
                                                }
                                            });
                                        }

                                        @Override
                                        public boolean onFinish(final File file) {
                                            Log.i(TAG, "onFinish: file = " + file.getAbsolutePath());
                                            // The dialog is dismissed before the installer starts,
                                            // so it is not left on screen behind it.
                                            if(dialog.isShowing()){
                                                dialog.dismiss();
                                            }
                                            installApk(mContext, file);
                                            return true;
                                        }

                                        @Override
                                        public void onError(final String msg) {
                                            HandlerUtil.getInstance().run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The dialog's error state is set through
                                                    // HandlerUtil, like the progress updates.
                                                    dialog.onError();
                                                }
                                            });
                                        }

                                        @Override
                                        public boolean onInstallAppAndAppOnForeground(File file) {
                                            // Returns false and does nothing else in this case.
                                            return false;
                                        }

                                        @Override
                                        public void setMax(long l) {

                                        }
                                    });
                                }

                                @Override
                                public void onClickCancel() {
                                    // Cancel only logs; no preference is written, so the next
                                    // cold-start check is still limited only by the remind time.
                                    Logger.d("onClickCancel enter..");
                                }

                                @Override
                                public void onClickIgnore() {
                                    Logger.d("onClickIgnore enter..");
                                    // Overwrites any earlier ignored version for this channel, so
                                    // only the most recent choice is kept.
                                    SharedPreferences.Editor editor = mPref.edit();
                                    if(isGray){
                                        editor.putString(PREF_KEY_IGNOREVERSION_GRAY, updateApp.getNewVersion());
                                    }else{
                                        editor.putString(PREF_KEY_IGNOREVERSION, updateApp.getNewVersion());
                                    }

                                    editor.apply();
                                }
                            });
                            dialog.show();
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "checkNewApp error：" + e.getMessage());
                    e.printStackTrace();
                    promise.resolve(false);
                }
            }
        });
    }

    /**
     * At most one dialog is tracked at a time. It is used by the showing-guard in hasNewApp and by
     * the download callbacks.
     */
    UpdateDialog dialog;

    private void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String authority = context.getApplicationInfo().packageName + ".fileProvider";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, authority, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * An empty stored value never matches. Otherwise the test is String.contains: a stored
     * "1.2.10" matches a new version "1.2.1".
     */
    private boolean shouldIgnore(String version, boolean isGray) {
        String ignoreVersion;
        if(isGray){
            ignoreVersion = mPref.getString(PREF_KEY_IGNOREVERSION_GRAY, "");
        }else{
            ignoreVersion = mPref.getString(PREF_KEY_IGNOREVERSION, "");
        }

        if (TextUtils.isEmpty(ignoreVersion)) {
            return false;
        } else {
            return ignoreVersion.contains(version);
        }
    }

    /**
     * Returns true only when all of these hold: checkIgnore is set, model is 0, the last reminded
     * version compares equal to the new one, a remind time was stored, and that time is at most
     * seven days old. Example: the same version was shown 3 days ago, so the result is true and
     * the dialog is skipped.
     */
    private boolean isSilent(boolean checkIgnore, boolean isGray, int model, String newVersionName) {
        Logger.d("isSilent isGray: "+ isGray + ", model = " + model);

        // 只有静默检查（app冷启动检查）检查更新才会执行这里
        if(checkIgnore == false) {
            return false;
        } else {
            // 更新模式（0：可选；2：强制）
            if(model != 0) {
                // Any model other than 0 is always prompted, 2 included.
                return false;
            }

            String lastVersion;
            long lastTime;

            if(isGray){
                // The default "0" means a version never reminded still goes through compareVersion
                // against the new name.
                lastVersion = mPref.getString(PREF_KEY_LASTREMIND_VERSION_GRAY, "0");
                lastTime = mPref.getLong(PREF_KEY_LASTREMIND_TIME_GRAY, 0);
            }else{
                lastVersion = mPref.getString(PREF_KEY_LASTREMIND_VERSION, "0");
                lastTime = mPref.getLong(PREF_KEY_LASTREMIND_TIME, 0);
            }

            Logger.d("isSilent lastRemindVersion: " + lastVersion);
            Logger.d("isSilent versionName: " + newVersionName);
            Logger.d("isSilent lastRemindTime: " + lastTime);

            // 版本不一致，需要弹框提示
            if(ApkUtils.compareVersion(lastVersion, newVersionName) != 0) {
                return false;
            }

            long nowTime = System.currentTimeMillis();
            // 上次更新提示时间未记录，也需要弹框提示
            if(lastTime == 0) {
                return false;
            }

            // 时间差不在间距（REMIND_TIME_MS）内，需要弹框提示
            if((nowTime-lastTime) > REMIND_TIME_MS) {
                return false;
            }
            Logger.d("isSilent true");
            return true;
        }
    }

    /**
     * Only when compareVersion(new, current) returns exactly 1 does haveNewVersion stay true. An
     * equal result, -1, or any other value gives false, as does a null current version name or an
     * ignored version.
     */
    private boolean haveUpdate(boolean checkIgnore, String update, String newVersionName, boolean isGray) {
        boolean haveNewVersion = true;
        if(update.equalsIgnoreCase("no")) {
            haveNewVersion = false;
        } else {
            String currentVersionName = ApkUtils.getVersionName(mContext);

            // 如果是冷启动自动检查，判断是否已忽略该版本
            // 如果是点击按钮检查，不需要进行判断，直接弹框提示
            boolean isIgnoreVersion = false;
            if (checkIgnore) {
                // The ignore list is consulted only for cold-start checks (checkIgnore). Manual
                // checks and forced updates bypass it.
                isIgnoreVersion = shouldIgnore(newVersionName, isGray);
            }

            if(currentVersionName == null || isIgnoreVersion
                    || ApkUtils.compareVersion(newVersionName, currentVersionName) != 1) {
                haveNewVersion = false;
            }
        }
        Logger.d("haveUpdate: " + haveNewVersion);
        return haveNewVersion;
    }

    /**
     * Only model 2 is forced; every other value, 0 and unknown ones included, is optional.
     */
    private boolean isConstraint(int model) {
        // 更新模式 2 为强制更新
        return model == 2 ? true : false;
    }
}
