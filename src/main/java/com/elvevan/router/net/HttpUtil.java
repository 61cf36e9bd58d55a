/*
 * Builds OkHttp requests and sends them on one shared client: form bodies for post and put, JSON
 * bodies for postJson and delete, and a query string for get. Every request ends in
 * executeRequest, which queues the call asynchronously and reports on the OkHttp callback thread.
 * Status 200 gives onResponse with the body text, any other status gives onError with the body as
 * the exception message plus that status, and an I/O failure gives onError with ERROR_NETWORK.
 * When network logging is on, a request's tag carries its parameters for printing.
 */
package com.elvevan.router.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvevan.router.util.Logger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpUtil {

    static {
        Logger.addPositionFilter("HttpUtil.java");
        Logger.addPositionFilter("BaseRequest.java");
        Logger.addPositionFilter("SWHttpRequest.java");
        Logger.addPositionFilter("RealCall.java");
        Logger.addPositionFilter("NamedRunnable.java");
        Logger.addPositionFilter("ThreadPoolExecutor.java");
        Logger.addPositionFilter("Thread.java");
    }

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final long timeReadOut = 30;
    private static final long timeWriteOut = 60;
    private static final long timeConnOut = 10;

    /**
     * HTTP/1.1 only, with 10 s to connect, 30 s to read and 60 s to write.
     */
    public static OkHttpClient client = new OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .readTimeout(timeReadOut, TimeUnit.SECONDS)
            .writeTimeout(timeWriteOut, TimeUnit.SECONDS)
            .connectTimeout(timeConnOut, TimeUnit.SECONDS)
            .build();

    /**
     * put 请求
     *
     * @param url
     * @param params
     */
    public static void put(String url, Map<String, String> params, Map<String, String> headers, INetCallBack callBack) {
        // Entries with null values are skipped, and a null map sends an empty form.
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
        }

        if (headers == null) {
            headers = new HashMap<>();
        }
        Headers headersBuild = Headers.of(headers);
        // The tag exists only for logging, and executeRequest prints it only for POST.
        String tag = null;
        if (Logger.isPrintNetLog())
            tag = JSON.toJSONString(params);

        executeRequest(callBack, new Request.Builder()
                .url(url)
                .headers(headersBuild)
                .put(builder.build())
                .tag(tag)
                .build());
    }

    /**
     * delete 请求
     *
     * @param url
     * @param params
     */
    public static void delete(String url, String params, Map<String, String> headers, INetCallBack callBack) {
        // The params text is sent unchanged as an application/json body.
        RequestBody requestBody =
                RequestBody.create(JSON_MEDIA_TYPE, params);

        if (headers == null) {
            headers = new HashMap<>();
        }
        Headers headersBuild = Headers.of(headers);
        Log.d("HttpUtil", "delete: " + params);

        executeRequest(callBack, new Request.Builder()
                .url(url)
                .headers(headersBuild)
                .delete(requestBody)
                .tag(params)
                .build());
    }

    /**
     * post 请求
     *
     * @param url
     * @param params
     */
    public static void post(String url, Map<String, String> params, Map<String, String> headers, INetCallBack callBack) {

        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.add(entry.getKey(), entry.getValue());
                }
            }
        }

        if (headers == null) {
            headers = new HashMap<>();
        }
        Headers headersBuild = Headers.of(headers);
        String tag = null;
        if (Logger.isPrintNetLog())
            tag = JSON.toJSONString(params);
        executeRequest(callBack, new Request.Builder()
                .url(url)
                .headers(headersBuild)
                .post(builder.build())
                .tag(tag)
                .build());
    }


    public static void postJson(String url, String params, Map<String, String> headers, INetCallBack callBack) {
        RequestBody requestBody =
                RequestBody.create(JSON_MEDIA_TYPE, params);


        if (headers == null) {
            headers = new HashMap<>();
        }
        Headers headersBuild = Headers.of(headers);
        executeRequest(callBack, new Request.Builder()
                .url(url)
                .headers(headersBuild)
                .post(requestBody)
                .tag(params)
                .build());

    }

    /**
     * get 请求
     *
     * @param uri
     * @param params
     */
    public static void get(String uri, Map<String, String> params, Map<String, String> headers, INetCallBack callBack) {
        // Relative paths gain the host from HostManager here, so callers may pass either form.
        String url = HostManager.getUrl(uri);
        if (url != null && params != null && !params.isEmpty()) {
            if (url.indexOf("?") == -1) {
                url = url + "?";
            }
            boolean isFirst = url.endsWith("?");
            for (String key : params.keySet()) {
                url = url + String.format((isFirst ? "" : "&") + "%s=%s", key, params.get(key));
                isFirst = false;
            }
        }

        if (headers == null) {
            headers = new HashMap<>();
        }
        Headers headersBuild = Headers.of(headers);
        // No method is set, so OkHttp sends a GET.
        executeRequest(callBack, new Request.Builder()
                .url(url)
                .headers(headersBuild)
                .build());
    }


    /**
     * Entry point for a request built elsewhere, as uploadFile does.
     */
    public static void request(INetCallBack callBack, Request request) {
        executeRequest(callBack, request);
    }

    /**
     * 网络请求
     *
     * @param callBack
     * @param request
     */
    private static void executeRequest(INetCallBack callBack, Request request) {
        //http 打印
        if (Logger.isPrintNetLog()) {
            boolean isPost = "POST".equals(request.method());
            Logger.netLog(request.method() + " url=" + request.url() + (isPost ? ("\n      " + request.tag()) : ""));
            Headers headers = request.headers();
            for (String key : headers.names()) {
                Logger.d("header " + key + ":" + headers.get(key));
            }
            if (request.body() != null) {
                Logger.d("contentType:" + request.body().contentType());
            }

        }
        // enqueue returns at once; callbacks run on an OkHttp worker thread, so listeners cannot
        // assume the main thread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Exception error = e;
                if (Logger.isPrintNetLog()) {
                    Logger.netLog("RESPONSE fail url=" + request.url() + "\n       " + e.getMessage());
                }
                // Prefixing the empty string turns a null message into the text null, so the
                // checks below cannot throw.
                String message = "" + e.getMessage();
                // Connection, host lookup and timeout failures all become the same network timeout
                // message; other failures keep their own exception.
                if (message.startsWith("failed to connect to")) {
                    error = new Exception("网络超时，请检查您的网络");
                } else if (message.startsWith("Failed to connect to")) {
                    error = new Exception("网络超时，请检查您的网络");
                } else if (message.startsWith("Unable to resolve host")) {
                    error = new Exception("网络超时，请检查您的网络");
                } else if (message.contains("timeout")) {
                    error = new Exception("网络超时，请检查您的网络");
                }
                // 999 lets callers tell a failure with no reply at all apart from any HTTP status.
                callBack.onError(error, INetCallBack.ERROR_NETWORK);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status is checked, so the text of an error
                // reply becomes the exception message.
                String responseBody = response.body().string();
                if (Logger.isPrintNetLog()) {
                    Logger.netLog("RESPONSE url=" + request.url() + " status=" + response.code() + "\n      " + responseBody);
                }
                // Only exactly 200 counts as success; a 201 or 204 goes to onError with that
                // status.
                if (response.code() == 200) {
                    callBack.onResponse(responseBody);
                } else {
                    callBack.onError(new RuntimeException(responseBody), response.code());
                }

            }
        });
    }

}
