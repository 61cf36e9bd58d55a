/*
 * Turns a method name, a path and parameters into an OkHttp call through HttpUtil, and turns the
 * reply into callbacks. requestApi resolves the path with HostManager, adds the bearer token and
 * the common headers, then wraps the caller's callback so that a JSON envelope of code, msg and
 * data is unpacked: code 200 or 0 reaches onResponse, 1004003000 reaches onLoginError, and any
 * other code reaches onError. The token, common headers and hosts are static state shared by all
 * requests, and setUrl has to run before relative paths carry a host. requestHttp and uploadFile
 * skip the envelope and pass replies on as HttpUtil reports them.
 */
package com.elvevan.router.net;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvevan.router.mqtt.MQTTController;
import com.elvevan.router.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HttpRequest {

    public static final String POST = "POST";
    /**
     * Names are compared after underscores and dashes are stripped and letters upper-cased, so
     * POST_JSON from a caller matches POSTJSON.
     */
    public static final String POST_JSON = "POSTJSON";
    public static final String POST_FORM = "POSTFORM";
    public static final String GET = "GET";
    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        HttpRequest.token = token;
    }

    /**
     * Read by getDefaultHeaders whenever a request needs the token; shared by every request.
     */
    public static String token;

    private static UrlEntity urlEntity;

    /**
     * Gives the API host to HostManager and the MQTT host to MQTTController; a null entity throws
     * here.
     */
    public static void setUrl(UrlEntity entity) {
        urlEntity = entity;
        HostManager.setHost(entity.apiUrl);
        MQTTController.getInstance().setHost(entity.emqUrl);
    }


    /**
     * Replaced as a whole by setCommonHeaders and copied into each request's headers after the
     * token, so a common header of the same name wins.
     */
    private static Map<String, String> commonHeaders;

    public static void setCommonHeaders(Map<String, String> commonHeaders) {
        HttpRequest.commonHeaders = commonHeaders;
    }


    public static void requestApi(String method, String uri, Map<String, String> params
            , Map<String, String> headers, Boolean needToken, Class tClass, INetCallBack callBack) {
        // With no JSON text, POSTJSON and DELETE serialise the map instead.
        requestApi(method, uri, null, params, headers, needToken, tClass, callBack);
    }

    public static void requestApi(String method, String uri, String params
            , String headers, Boolean needToken, Class tClass, INetCallBack callBack) {

        // The raw text is kept as the JSON body for POSTJSON and DELETE, and is also parsed into
        // maps for forms and queries; text that fails to parse leaves that map null.
        requestApi(method, uri, params
                , getParamsMap(params)
                , getParamsMap(headers)
                , needToken, tClass, callBack);
    }

    /**
     * @param method
     * @param uri
     * @param jsonParams
     * @param params
     * @param headers
     * @param needToken
     * @param tClass
     * @param callBack
     */
    public static void requestApi(String method, String uri, String jsonParams, Map<String, String> params
            , Map<String, String> headers, Boolean needToken, Class tClass, INetCallBack callBack) {
        // Normalised again because the map overloads, postJson and post reach here without it.
        method = method.replace("_", "").replace("-", "").toUpperCase();
        // A null uri throws from HostManager before any request is made.
        String url = HostManager.getUrl(uri);
        INetCallBack<String> netCallBack = new INetCallBack<String>() {
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(String response) {
                Logger.d("requestApi response = " + response);
                BaseReponse baseReponse = null;
                try {
                    baseReponse = JSON.parseObject(response, BaseReponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty or non-JSON body is reported as parseSuccess reports a bad data field.
                if (baseReponse == null) {
                    onError(new RuntimeException("返回数据解析异常"), 500);
                    return;
                }
                // Runs only for HTTP 200, since HttpUtil sends other statuses to onError; the
                // envelope code then picks the branch.
                int status = baseReponse.getCode();
                //判断是否是解析数据
                if (status == 200 || status == 0) {
                    parseSuccess(baseReponse.getData(), response);
                    return;
                }
                if (status == 1004003000) {
                    Log.d("requestApi", "onResponse:call onLoginError");
                    RuntimeException exception = new RuntimeException(baseReponse.getMsg());
                    // The data field is passed on as the location argument.
                    callBack.onLoginError(exception, 1004003000, baseReponse.getData());
                } else {
                    RuntimeException exception = new RuntimeException(baseReponse.getMsg());
                    // Code and status are the same envelope value here: {"code":500,"msg":"bad"}
                    // gives onError(bad, 500, 500).
                    callBack.onError(exception, baseReponse.getCode(), status);
                }
            }


            //解析成功的
            @SuppressWarnings("unchecked")
            private void parseSuccess(String dataJson, String rawResponse) {
                // Dispatch on the target type: Boolean yields true, String yields the data text
                // unparsed, and other classes are parsed, with JSON arrays becoming lists. A null
                // class yields null.
                if (Boolean.class.equals(tClass)) {
                    callBack.onResponse(true, rawResponse);
                } else if (String.class.equals(tClass)) {
                    callBack.onResponse(dataJson, rawResponse);
                } else if (dataJson != null && tClass != null) {
                    try {
                        if (dataJson.trim().startsWith("[")) {
                            List<?> list = JSON.parseArray(dataJson, tClass);
                            callBack.onResponse(list, rawResponse);
                        } else {
                            Object object = JSON.parseObject(dataJson, tClass);
                            callBack.onResponse(object, rawResponse);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This message is not an envelope, so the catch in onError hands the
                        // caller this exception with status 500.
                        onError(new RuntimeException("返回数据解析异常"), 500);
                    }
                } else {
                    callBack.onResponse(null, rawResponse);
                }
            }


            @Override
            public void onError(Exception e, int status) {
                try {
                    BaseReponse reponse = JSON.parseObject(e.getMessage(), BaseReponse.class);
                    Exception exception = new Exception(reponse.getMsg());
                    callBack.onError(exception, reponse.getCode(), status);
                } catch (Exception te) {
                    callBack.onError(e, status);
                }
            }
        };

        //获取默认参数

        Map<String, String> commonParams = getDefaultHeaders(needToken, headers);

        // Any method other than these six matches no branch, so no request is sent and the
        // callback never fires. POSTFORM posts a form, as POST does.
        if (HttpRequest.POST.equals(method) || HttpRequest.POST_FORM.equals(method)) {
            // A null params map yields an empty form body.
            HttpUtil.post(url, params, commonParams, netCallBack);
        } else if (HttpRequest.POST_JSON.equals(method)) {
            if (jsonParams == null) {
                jsonParams = JSON.toJSONString(params);
            }
            HttpUtil.postJson(url, jsonParams, commonParams, netCallBack);
        } else if (HttpRequest.GET.equals(method)) {
            // HttpUtil.get resolves the url through HostManager again; an address already starting
            // with http comes back unchanged.
            HttpUtil.get(url, params, commonParams, netCallBack);
        } else if (HttpRequest.PUT.equals(method)) {
            HttpUtil.put(url, params, commonParams, netCallBack);
        } else if (HttpRequest.DELETE.equals(method)) {
            // DELETE sends the raw JSON string; if only a map was given, it is serialised.
            if (jsonParams == null) {
                jsonParams = JSON.toJSONString(params);
            }
            HttpUtil.delete(url, jsonParams, commonParams, netCallBack);
        }

    }


    public static void postJson(String uri, Map<String, String> params, Boolean needToken, Class tClass, INetCallBack callBack) {
        HttpRequest.requestApi(POST_JSON, uri, params, null, needToken, tClass, callBack);
    }

    public static void post(String uri, Map<String, String> params, Boolean needToken, Class tClass, INetCallBack callBack) {
        HttpRequest.requestApi(POST, uri, params, null, needToken, tClass, callBack);
    }

    /**
     * 请求方式
     *
     * @param method
     * @param url
     * @param params
     * @param headers
     * @param callBack
     */
    public static void requestHttp(String method, String url, String params, String headers, INetCallBack<String> callBack) {
        // No token or common headers are added here. Only POST (or POSTFORM), POSTJSON and GET are
        // handled. POST and POSTJSON use url as given, while GET resolves it through HostManager.
        Map<String, String> paramsMap = getParamsMap(params);
        Map<String, String> headersMap = getParamsMap(headers);
        Log.d("cym_debug", "requestHttp: " + url);
        if (HttpRequest.POST.equals(method) || HttpRequest.POST_FORM.equals(method)) {
            HttpUtil.post(url, paramsMap, headersMap, callBack);
        } else if (HttpRequest.POST_JSON.equals(method)) {
            // POSTJSON sends the params text as given, not the parsed map.
            HttpUtil.postJson(url, params, headersMap, callBack);
        } else if (HttpRequest.GET.equals(method)) {
            HttpUtil.get(url, paramsMap, headersMap, callBack);
        }
    }


    /**
     * 获取默认的requestProtocol.header
     *
     * @return 集合对象
     */
    public static Map<String, String> getDefaultHeaders(boolean needToken, Map<String, String> headers) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (needToken && token != null) {
            // Example: token abc gives the header Authorization: Bearer abc. A null token, or
            // needToken false, adds nothing.
            headers.put("Authorization", "Bearer " + token);
        }
        if (commonHeaders != null) {
            for (String key : commonHeaders.keySet()) {
                // Copied after the token, so a common Authorization entry replaces the bearer
                // value.
                headers.put(key, commonHeaders.get(key));
            }
        }
        return headers;
    }


    @SuppressWarnings("unchecked")
    private static Map<String, String> getParamsMap(String params) {
        Map<String, String> paramsMap = null;
        try {
            // Each value is read as a String; on a parse failure the stack trace is printed and
            // null is returned.
            paramsMap = JSON.parseObject(params, new TypeReference<HashMap<String, String>>() {});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paramsMap;
    }


    /**
     * @param url
     * @param fileUri
     * @param mediaType
     * @param fileParamName
     * @param fileParamsValue
     * @param urlParams
     * @param formParams
     * @param callBack
     */
    public static void uploadFile(String url, String fileUri, String mediaType
            , String fileParamName, String fileParamsValue
            , String urlParams, String formParams
            , INetCallBack callBack) {

        //表单
        Map<String, String> formParamsMap = getParamsMap(formParams);
        Map<String, String> urlParamsMap = getParamsMap(urlParams);
        //url 地址
        url = HostManager.getUrl(url);

        //文件路径处理
        String filePath;
        if (fileUri != null) {
            filePath = fileUri.replace("file://", "");
        } else {
            filePath = fileUri;
        }

        File currentPicFile = new File(filePath);

        Log.e("whb", "" + currentPicFile.exists());

        MediaType mediaTypes = MediaType.parse(mediaType);
        RequestBody fileBody = RequestBody.create(mediaTypes, currentPicFile);

        // The file part is added first, then each form field as a plain text part.
        MultipartBody.Builder requestBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(fileParamName, fileParamsValue, fileBody);

        //表单参数处理
        if (formParamsMap != null) {
            for (String key : formParamsMap.keySet()) {
                requestBodyBuilder.addFormDataPart(key, formParamsMap.get(key));
            }
        }

        //url 参数处理
        if (urlParamsMap != null) {
            boolean isFirst = true;
            for (String key : urlParamsMap.keySet()) {
                if (isFirst) {
                    isFirst = false;
                    if (url.indexOf("?") == -1) {
                        url = url + "?";
                    }
                }
                url += "&" + key + "=" + urlParamsMap.get(key);
            }
            url = url.replace("?&", "?");
        }

        RequestBody body = requestBodyBuilder.build();

        // The token is always requested here along with the common headers, and the caller's
        // callback goes to HttpUtil unwrapped, so it receives the reply body as it came.
        HttpUtil.request(callBack, new Request.Builder()
                .url(url)
                .headers(Headers.of(getDefaultHeaders(true, null)))
                .post(body)
                .build());
    }
}
