/*
 * Exposes networking to React Native under the module name RequestManager: JavaScript sets the API
 * and MQTT hosts, common headers and token lookup, and sends requests through HttpRequest, each
 * call answering a Promise. requestApi and uploadFile share the callback from getDefCallback,
 * which resolves in every case and turns errors into an envelope string carrying a code.
 * requestHttp resolves with the raw body and rejects on error. The constructor also registers an
 * MQTT receiver that re-emits messages, token errors and state changes as JavaScript events. One
 * instance is kept in a static field, so the context passed first is the one held.
 */
package com.elvevan.router.net;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvevan.router.mqtt.IMQTTMsgReceiver;
import com.elvevan.router.mqtt.MQTTController;
import com.elvevan.router.util.Logger;
import com.elvevan.router.util.RNEvent;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

public class HttpReactModule extends ReactContextBaseJavaModule {

    private static final String TAG = "HttpReactModule";

    private ReactApplicationContext mContext;
    private static HttpReactModule mInstance = null;

    /**
     * Envelope templates returned to JavaScript; the %s slots take a code, a result or a message,
     * and any message must go through escape first because it sits inside single quotes.
     */
    String RESULT_SUCCESS = "{code: 200,result:%s,msg: 'success'}";
    String RESULT_FAIL = "{code: %s, message: '%s'}";
    String RESULT_FAIL_D = "{status:%s,code: %s, message: '%s'}";

    /**
     * Text as it stands between the single quotes of these templates.
     */
    public static String escape(String text) {
        // Backslashes are doubled first, because the backslash later added before a quote must not
        // be doubled again; for example it's becomes it\'s. A null argument becomes the text null
        // through String.valueOf.
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }



    private HttpReactModule(ReactApplicationContext reactContext) {
        mContext = reactContext;
        // Registering here lets MQTT events reach JavaScript as soon as the module exists, before
        // any JavaScript call.
        initMqttListener();
    }


    public static HttpReactModule getInstance(ReactApplicationContext reactContext) {
        // Later calls return this first instance even when they pass a different context.
        if (mInstance == null) {
            mInstance = new HttpReactModule(reactContext);
        }
        return mInstance;
    }

    @Override
    public String getName() {
        return "RequestManager";
    }


    /**
     * 初始化host
     *
     * @param apiUrl
     */
    @ReactMethod
    public void initWithUrl(String apiUrl, String emqUrl, Promise promise) {
        Logger.d(TAG, "apiUrl = " + apiUrl + ",emqUrl" + emqUrl);
        UrlEntity entity = new UrlEntity();
        entity.apiUrl = apiUrl;
        entity.emqUrl = emqUrl;
        // setUrl gives apiUrl to HostManager, which then prefixes relative request paths, and
        // emqUrl to the MQTT controller; the promise resolves true without checking either value.
        HttpRequest.setUrl(entity);
        promise.resolve(true);
    }

    /**
     * 获取accessToken
     *
     * @param promise
     */
    @ReactMethod
    public void getAccessToken(Promise promise) {
        WritableMap map = Arguments.createMap();
        // Returns whatever token HttpRequest holds, possibly null; nothing is fetched here.
        map.putString("token", HttpRequest.getToken());
        promise.resolve(map);
    }

    /**
     * 设置公共请求头
     *
     * @param headers
     * @param promise
     */
    @ReactMethod
    public void setCommonHeaders(ReadableMap headers, Promise promise) {
        Logger.json("rn setCommonHeaders", headers);
        if (headers != null) {
            // Values become text by string concatenation, so a JavaScript number arrives as a
            // Double and 1 becomes 1.0; null values are dropped, and the new map replaces the
            // previous common headers as a whole.
            HashMap<String, Object> rnmap = headers.toHashMap();
            Map<String, String> map = new HashMap<>();
            for (String key : rnmap.keySet()) {
                if (rnmap.get(key) != null) {
                    map.put(key, rnmap.get(key) + "");
                }
            }
            HttpRequest.setCommonHeaders(map);
        }
        // Resolves true even when headers is null, which leaves the common headers unchanged.
        promise.resolve(true);
    }


    /**
     * 向服务器发送请求(请求普通json接口扩展)
     *
     * @param uri 请求地址
     * @param params Json格式的字符串
     * @param headers Json格式的字符串
     * @param needToken 是否需要传递accessToken
     */
    @ReactMethod
    public void requestApi(String uri, String method, String params, String headers, boolean needToken, Promise promise) {
        Logger.d("requestApi params:" + params + " uri=" + uri);
        INetCallBack defCallBack = getDefCallback(promise);
        // Underscores and dashes are removed and letters upper-cased, so post_json becomes
        // POSTJSON. Passing String.class makes HttpRequest hand over the envelope's data field as
        // unparsed text.
        HttpRequest.requestApi(method.replace("_", "").replace("-", "").toUpperCase()
                , uri
                , params
                , headers
                , needToken
                , String.class, defCallBack);
    }

    /**
     * 向服务器发送请求(比较接近标准java请求方式)
     *
     * @param method 请求方式
     * @param uri 请求地址
     * @param params Json格式的字符串
     * @param headers Json格式的字符串
     */
    @ReactMethod
    public void requestHttp(String method, String uri, String params, String headers, Promise promise) {
        Logger.d("requestHttp " + uri);
        // Unlike the default callback, the body is passed through untouched, and failures reject
        // with code -1.
        INetCallBack<String> callBack = new INetCallBack<String>() {
            @Override
            public void onResponse(String nativeResult) {
                promise.resolve(nativeResult);
            }

            @Override
            public void onError(Exception e, int httpCode) {
                // Example: HTTP 404 with body Not Found rejects with {code: 404, message: 'Not
                // Found'}; a connection failure carries code 999 from HttpUtil.
                promise.reject("-1", String.format(RESULT_FAIL, httpCode, escape(e.getMessage())));
            }

            @Override
            public void onError(Exception e, int errorCode, int httpCode) {
                promise.reject("-1", String.format(RESULT_FAIL_D, httpCode, errorCode, escape(e.getMessage())));
            }
        };

        HttpRequest.requestHttp(method.replace("_", "").replace("-", "").toUpperCase()
                , uri
                , params
                , headers
                , callBack);
    }


    /**
     * callback 默认，针对requestApi
     *
     * @param promise promise
     * @return 类型
     */
    private INetCallBack getDefCallback(Promise promise) {
        // Every outcome resolves the promise, so JavaScript tells failure apart by the code inside
        // the string.
        return new INetCallBack<String>() {
            @Override
            public void onResponse(String nativeResult) {
                // A body not already shaped like the envelope is wrapped. For example, abc becomes
                // {code: 200,result:'abc',msg: 'success'}; a JSON value goes in as it is.
                if (!isJson(nativeResult)) {
                    nativeResult = String.format(RESULT_SUCCESS, JSON.isValid(nativeResult) ? nativeResult : "'" + escape(nativeResult) + "'");
                }
                promise.resolve(nativeResult);
            }

            @Override
            public void onResponse(String data, String nativeResult) {

                // HttpRequest passes the data field as data and the whole body as nativeResult, so
                // JavaScript receives the full body; only without one is the data wrapped.
                if (nativeResult == null) {
                    onResponse(data);
                    return;
                }
                promise.resolve(nativeResult);
            }

            @Override
            public void onError(Exception e, int httpCode) {
                String errorMsg = e.getMessage();
                // An error body already shaped as an envelope goes through as is; otherwise it is
                // wrapped, so HTTP 500 with body oops gives {code: 500, message: 'oops'}.
                if (!isJson(errorMsg)) {
                    errorMsg = String.format(RESULT_FAIL, httpCode, escape(errorMsg));
                }
                promise.resolve(errorMsg);
            }

            @Override
            public void onError(Exception e, int errorCode, int httpCode) {
                String errorMsg = e.getMessage();
                if (!isJson(errorMsg)) {
                    // Status comes before the code here: code 40301 at HTTP 403 with message
                    // denied gives {status:403,code: 40301, message: 'denied'}.
                    errorMsg = String.format(RESULT_FAIL_D, httpCode, errorCode, escape(errorMsg));
                }
                promise.resolve(errorMsg);

            }

            // True only for a JSON object having a code key plus a message, msg or result key;
            // text that fails to parse counts as false.
            private boolean isJson(String data) {
                //判断是不是自定义的json结果
                try {
                    JSONObject jsonObject = JSONObject.parseObject(data);
                    if (!jsonObject.containsKey("code")) {
                        return false;
                    }
                    if (jsonObject.containsKey("message") || jsonObject.containsKey("msg") || jsonObject.containsKey("result")) {
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
                return false;
            }
        };
    }


    /**
     * 文件上传
     *
     * @param uri             请求的url
     * @param fileUri         文件路径 path
     * @param urlParams      url后边的参数
     * @param formParams      form 参数
     * @param mediaType       content-type
     * @param fileParamName   文件封装的name
     * @param fileParamsValue 文件名称
     * @param promise         结果返回
     */
    @ReactMethod
    public void uploadFile(String uri, String fileUri, String urlParams, String formParams
            , String mediaType, String fileParamName, String fileParamsValue, Promise promise) {

        Logger.d(String.format("uploadFile uri=%s,fileUri=%s,urlParams=%s,formParams=%s,mediaType=%s,fileParamName=%s,fileParamsValue=%s"
                , uri, fileUri, urlParams, formParams, mediaType, fileParamName, fileParamsValue));

        // HttpRequest.uploadFile takes mediaType and the file names before the URL and form
        // parameters, so the order here differs. That path does not unwrap an envelope, so the
        // callback gets the whole body.
        HttpRequest.uploadFile(uri, fileUri, mediaType, fileParamName, fileParamsValue, urlParams, formParams, getDefCallback(promise));
    }


    /**
     * 初始化mqtt消息接收监听
     */
    private void initMqttListener() {
        // Each event is copied into a map and emitted under its own name: mqttMessage, mqttError
        // or mqttStateDidChanged.
        IMQTTMsgReceiver receiver = new IMQTTMsgReceiver() {
            @Override
            public void onReceive(String topic, String message) {
                Logger.mqttLog(TAG, "mqtt onReceive topic " + topic);
                Logger.mqttLog(TAG, "mqtt onReceive message " + message);
                WritableMap map = Arguments.createMap();
                map.putString("topic", topic);
                map.putString("message", message);
                RNEvent.emit("mqttMessage", map);
            }

            @Override
            public void onTokenError(int responseCode, String message) {
                Logger.d("mqtt onTokenError code=" + responseCode);
                WritableMap map = new WritableNativeMap();
                map.putInt("code", responseCode);
                map.putString("description", message);
                RNEvent.emit("mqttError", map);
            }

            @Override
            public void onStateChange(MQTT_STATE state) {
                Logger.d("mqtt onStateChange state=" + state);
                WritableMap map = new WritableNativeMap();
                map.putInt("state", state.getState());
                map.putString("description", state.getStateDescribe());
                RNEvent.emit("mqttStateDidChanged", map);
            }
        };

        MQTTController.getInstance().setMessageReceiver(receiver);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }
}
