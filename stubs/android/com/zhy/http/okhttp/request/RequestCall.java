// Stand-in for the okhttputils library's RequestCall: runs the request and reports to the callback
// on the main thread.
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private final Request request;

    public RequestCall(Request request) {
        this.request = request;
    }

    public <T> void execute(final Callback<T> callback) {
        // Posts onBefore to the main looper and passes id 0 everywhere; the library calls onBefore
        // at once on the calling thread, with the request's own id.
        OkHttpUtils.runOnMain(() -> callback.onBefore(request, 0));
        OkHttpUtils.getClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OkHttpUtils.runOnMain(() -> callback.onError(call, null, e, 0));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        throw new IOException("HTTP " + answer.code());
                    }
                    T result = callback.parseNetworkResponse(answer, 0);
                    OkHttpUtils.runOnMain(() -> callback.onResponse(result, 0));
                } catch (Exception e) {
                    OkHttpUtils.runOnMain(() -> callback.onError(call, response, e, 0));
                }
            }
        });
    }
}
