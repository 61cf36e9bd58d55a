// Stand-in for the update-app library's UpdateAppManager: checks for a new version through the
// given HttpManager and downloads it into the activity's cache dir.
package com.vector.update_app;

import android.app.Activity;

import com.vector.update_app.service.DownloadService;

import java.io.File;
import java.util.Map;

public class UpdateAppManager {
    private final Builder mBuilder;
    private UpdateAppBean mUpdateApp;

    private UpdateAppManager(Builder builder) {
        mBuilder = builder;
    }

    public void checkNewApp(final UpdateCallback callback) {
        // Always sends a GET; the library's manager sends a POST instead when its builder is set
        // to post.
        mBuilder.httpManager.asyncGet(mBuilder.updateUrl, mBuilder.params, new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                mUpdateApp = callback.parseJson(result);
                if (mUpdateApp != null && mUpdateApp.isUpdate()) {
                    callback.hasNewApp(mUpdateApp, UpdateAppManager.this);
                } else {
                    callback.noNewApp("没有新版本");
                }
            }

            @Override
            public void onError(String error) {
                callback.noNewApp(error);
            }
        });
    }

    public void download(final DownloadService.DownloadCallback callback) {
        String url = mUpdateApp.getApkFileUrl();
        String fileName = url.substring(url.lastIndexOf('/') + 1);
        String path = mBuilder.activity.getCacheDir().getAbsolutePath();
        // Downloads straight through the HttpManager with no service or notification, never calls
        // setMax and ignores onFinish's result; the library's service reports setMax and, unless
        // onFinish returns false, moves on to installing the APK.
        mBuilder.httpManager.download(url, path, fileName, new HttpManager.FileCallback() {
            @Override
            public void onBefore() {
                callback.onStart();
            }

            @Override
            public void onProgress(float progress, long total) {
                callback.onProgress(progress, total);
            }

            @Override
            public void onResponse(File file) {
                callback.onFinish(file);
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    public static class Builder {
        private Activity activity;
        private String updateUrl;
        private Map<String, String> params;
        private HttpManager httpManager;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setUpdateUrl(String updateUrl) {
            this.updateUrl = updateUrl;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder setHttpManager(HttpManager httpManager) {
            this.httpManager = httpManager;
            return this;
        }

        /** The library's own dialog is not used: the app shows UpdateDialog. */
        public Builder setTopPic(int topPic) {
            return this;
        }

        public Builder setThemeColor(int themeColor) {
            return this;
        }

        public UpdateAppManager build() {
            return new UpdateAppManager(this);
        }
    }
}
