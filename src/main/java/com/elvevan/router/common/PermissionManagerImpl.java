/*
 * Lets React Native JS check and request single Android runtime permissions, resolving each
 * promise with 1 for granted, 2 for denied or 3 for "don't ask again". checkPermission only reads
 * the current grant state. requestPermission works on the UI thread and either answers 3 at once
 * or shows an explanation popup next to the system request. The result then arrives through a
 * listener set on the MainActivity held in ThreadLocalManager. A per-permission flag in
 * PermissionSharePreferences is stored after a denial, so later calls can tell a first request
 * from a permanent refusal. When toSettingDialog is true, each code-3 outcome also opens a dialog
 * leading to the app's system settings page.
 */
package com.elvevan.router.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvevan.router.MainActivity;
import com.elvevan.router.R;
import com.elvevan.router.util.Logger;
import com.elvevan.router.util.PermissionMatcher;
import com.elvevan.router.util.PermissionSharePreferences;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PermissionManagerImpl extends ReactContextBaseJavaModule implements PermissionManager {
    private static final String TAG = "PermissionManagerImpl";
    /**
     * These three codes are the only values sent back to JS by both bridge methods.
     */
    private static final int PERMISSION_GRANTED = 1;         /* 允许 */
    private static final int PERMISSION_DENIED = 2;          /* 拒绝 */
    private static final int PERMISSION_NEVER_ASK_AGAIN = 3; /* 禁止询问 */

    protected static Promise mPromise;

    public PermissionManagerImpl(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    @ReactMethod
    public void checkPermission(String permission, Promise p) {
        // Starts at 2, so a missing activity or an empty permission name reads as denied rather
        // than as an error.
        Integer rst = PERMISSION_DENIED;
        if (getCurrentActivity() != null && !TextUtils.isEmpty(permission)) {
            boolean ok = getCurrentActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            Logger.d(TAG, "Android checkPermission: " + ok);
            if (ok) {
                rst = PERMISSION_GRANTED;
            } else {
                rst = PERMISSION_DENIED;
            }
        }
        p.resolve(rst);
    }

    @Override
    @ReactMethod
    public void requestPermission(String permission, boolean toSettingDialog, Promise p) {
        Activity currentActivity = getCurrentActivity();
        // Without an activity there is nothing to show a popup on or request from, so the call
        // ends as denied.
        if (currentActivity == null) {
            p.resolve(PERMISSION_DENIED);
            return;
        }

        // The popup, the dialog and the permission request all touch views, so the whole decision
        // runs on the UI thread.
        currentActivity.runOnUiThread(() -> {
            boolean ifRationale = getCurrentActivity().shouldShowRequestPermissionRationale(permission);
            boolean isFirstDenied = PermissionSharePreferences.getBoolean(currentActivity, permission);

            Logger.d(TAG, "requestPermission: " + ifRationale + "," + isFirstDenied);
            // A false rationale also occurs before the very first request. The stored denial flag
            // tells that case apart from "don't ask again", which is the only case answered with
            // code 3 here, unless the permission has since been granted in the settings.
            if (!ifRationale && isFirstDenied
                    && currentActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                //不再询问
                p.resolve(PERMISSION_NEVER_ASK_AGAIN);
                if (toSettingDialog) {
                    showSettingsDialog(permission);
                }
                return;
            }

            // The ThreadLocal is read inside the UI-thread runnable, so this is the MainActivity
            // stored for the UI thread. If none was stored, nothing further happens.
            MainActivity mca = ThreadLocalManager.tl.get();
            if (mca == null) return;

            LayoutInflater inflater = LayoutInflater.from(currentActivity);
            View popLayout = inflater.inflate(R.layout.popwindow_permission, null);
            PopupWindow popupWindow = new PopupWindow(popLayout);
            // 获取手机屏幕宽高
            DisplayMetrics dm = currentActivity.getResources().getDisplayMetrics();
            // 设置popWindow的宽高
            popupWindow.setWidth((int) (dm.widthPixels - 28 * dm.density));
            popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            popupWindow.setFocusable(false);
            // 匹配权限相对应的字符串
            String[] explains = PermissionMatcher.matchExplainString(permission);
            TextView title = popLayout.findViewById(R.id.title);
            TextView message = popLayout.findViewById(R.id.message);
            title.setText(explains[0]);
            message.setText(explains[1]);
            // +就是向右偏移，-就是向左偏移
            int xoff = (int) (14 * dm.density);
            // 显示到view的下方（这里的y传入正值）
            int yoff = 100;
            popupWindow.showAsDropDown(currentActivity.getWindow().getDecorView(), xoff, yoff);

            //权限请求结果通过回调返回，根据结果执行自定义操作
            mca.setOnLifeCycleDestroyListener(popupWindow::dismiss);
            // Request code 0 is the same code for every permission, which is why the result
            // listener does not check it.
            currentActivity.requestPermissions(new String[]{permission}, 0);
            mca.setOnPermissionResultListener((requestCode, permissions, grantResults) -> {
                // Only one permission was requested, so index 0 is its result. Request code 0 is
                // not checked. An interrupted request has no result and counts as denied.
                if (grantResults.length == 0) {
                    p.resolve(PERMISSION_DENIED);
                    popupWindow.dismiss();
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    p.resolve(PERMISSION_GRANTED);
                    popupWindow.dismiss();
                } else {
                    // Sets the flag that the isFirstDenied read above checks on the next call.
                    PermissionSharePreferences.putBoolean(currentActivity, permission, true);
                    //如果再次禁止不提示也算拒绝，走失败回调
                    boolean firstDenied = getCurrentActivity().shouldShowRequestPermissionRationale(permission);
                    if (firstDenied) {
                        p.resolve(PERMISSION_DENIED);
                        popupWindow.dismiss();
                    } else {
                        p.resolve(PERMISSION_NEVER_ASK_AGAIN);
                        popupWindow.dismiss();
                        if (toSettingDialog) {
                            showSettingsDialog(permission);
                        }
                    }
                }
            });
        });

    }

    /**
     * Shows a dialog explaining that the permission must be enabled in system settings. Touching
     * outside does not close it; the cancel button only dismisses it, and the settings button
     * dismisses it and opens the app details page.
     */
    private void showSettingsDialog(String permission) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) return;

        currentActivity.runOnUiThread(() -> {
            MainActivity mca = ThreadLocalManager.tl.get();
            if (mca == null) return;

            View dialogLayout = LayoutInflater.from(currentActivity).inflate(R.layout.layout_to_settings_dialog, null);
            AlertDialog confirmDialog = new AlertDialog.Builder(currentActivity).create();
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setView(dialogLayout);
            confirmDialog.show();
            // The transparent window background lets the custom layout's own shape show instead of
            // the default dialog frame.
            confirmDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = confirmDialog.getWindow().getAttributes();

            //获取屏幕宽高用于设置dialog的大小
            DisplayMetrics measure = new DisplayMetrics();
            currentActivity.getWindowManager().getDefaultDisplay().getMetrics(measure);
            // The dialog is dismissed if the activity is destroyed while it is visible.
            mca.setOnLifeCycleDestroyListener(confirmDialog::dismiss);

            dialogLayout.findViewById(R.id.btn_cancel).setOnClickListener(view -> confirmDialog.dismiss());
            dialogLayout.findViewById(R.id.to_setting).setOnClickListener(view -> {
                confirmDialog.dismiss();
                goToAppSettings(currentActivity);
            });

            TextView titleText = dialogLayout.findViewById(R.id.title);
            TextView summaryText = dialogLayout.findViewById(R.id.summary);

            // As with the popup, index 0 is the title and index 1 the summary.
            String[] content = PermissionMatcher.matchToSettingsString(permission);
            titleText.setText(content[0]);
            summaryText.setText(content[1]);
            // 80% of the screen width. For example, 1080px gives 864px.
            params.width = (int) (measure.widthPixels * 0.8);
            confirmDialog.getWindow().setAttributes(params);
        });
    }

    /**
     * Opens the system "app details" screen for this package, where the user can grant permissions
     * by hand. The package URI selects this app, and NEW_TASK starts the screen in its own task.
     */
    private void goToAppSettings(Activity context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    @Override
    public String getName() {
        return moduleName;
    }

}
