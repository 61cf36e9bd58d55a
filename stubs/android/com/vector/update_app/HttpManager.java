// Stand-in for the update-app library's HttpManager: the HTTP layer the app hands to the library.
package com.vector.update_app;

import java.io.File;
import java.util.Map;

import okhttp3.Response;

public interface HttpManager {
    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    void download(String url, String path, String fileName, FileCallback callback);

    /** The message for a failed request: the HTTP status when there was an answer. */
    default String validateError(Exception e, Response response) {
        return response != null ? "HTTP " + response.code() : String.valueOf(e.getMessage());
    }

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        void onProgress(float progress, long total);

        void onError(String error);

        void onResponse(File file);

        void onBefore();
    }
}
