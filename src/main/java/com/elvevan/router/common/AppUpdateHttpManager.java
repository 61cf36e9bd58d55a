/*
 * Implements the update library's HttpManager on OkHttpUtils, which is how AppUpdate makes its
 * check and download requests. GET and POST send the params with the header map given to
 * setHeaders, then pass the response body, or the error checked by validateError, to the library
 * callback. download saves the response to path/fileName, reporting progress and completion.
 */
package com.elvevan.router.common;

import com.vector.update_app.HttpManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AppUpdateHttpManager implements HttpManager {

    /**
     * Null until setHeaders is called. AppUpdate sets it before the manager is used. download
     * never sends it.
     */
    Map<String, String> headers = null;

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public void asyncGet(String url, Map<String, String> params, final Callback callBack) {
        // The params become query parameters on the GET request.
        GetBuilder getBuilder = OkHttpUtils.get().url(url).headers(headers);
        getBuilder.params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        callBack.onError(validateError(e,response));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        callBack.onResponse(response);
                    }
                });
    }

    @Override
    public void asyncPost(String url, Map<String, String> params, final Callback callBack) {
        // PostFormBuilder sends the params as a form-encoded body, not JSON, even when the headers
        // claim application/json.
        PostFormBuilder postFormBuilder = OkHttpUtils.post().url(url).headers(headers);
        postFormBuilder
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        callBack.onError(validateError(e,response));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        callBack.onResponse(response);
                    }
                });
    }

    @Override
    public void download(String url, String path, String fileName, final FileCallback callback) {
        OkHttpUtils.get().url(url)
                .build()
                .execute(new FileCallBack(path, fileName) {
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        callback.onProgress(progress, total);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        // Every failure is reported with the same retry message; the exception and
                        // response are not passed on.
                        callback.onError("请重试");
                    }

                    @Override
                    public void onResponse(File response, int id) {
                        callback.onResponse(response);
                    }

                    @Override
                    public void onBefore(Request request, int id) {
                        // The builder's own setup runs before the library callback is told the
                        // download is starting.
                        super.onBefore(request, id);
                        callback.onBefore();
                    }
                });
    }
}
