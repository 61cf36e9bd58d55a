/*
 * Sends account requests to the backend through HttpRequest.postJson, wrapping the caller's
 * callback. Every login path (password, SMS, refresh token, one-key token) handles success in the
 * same order. It first sets the access token in HttpRequest, then runs onLoginSuccess, and only
 * then passes the model to the caller. onError is forwarded unchanged. Logout clears local session
 * state only after the server confirms.
 */
package com.elvevan.router.account;

import android.text.TextUtils;

import com.elvevan.router.Entity.JtiModel;
import com.elvevan.router.helper.SharedPreferencesHelper;
import com.elvevan.router.mqtt.MQTTController;
import com.elvevan.router.net.HttpRequest;
import com.elvevan.router.net.INetCallBack;
import com.elvevan.router.util.Logger;
import com.facebook.react.bridge.Promise;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UserApi {
    public static final String TAG = "UserApi";
    public static final String LOGIN_STATUS = "3";
    /**
     * The preference keys are the enum constant names; for example, KEY.accessToken gives
     * "accessToken".
     */
    String keyAccessToken = SharedPreferencesHelper.KEY.accessToken.name();
    String keyRefreshToken = SharedPreferencesHelper.KEY.refreshToken.name();
    /**
     * Eagerly created singleton, so the key fields are resolved once when it is constructed.
     */
    private static  UserApi userApi = new UserApi();
    private UserApi(){}
    public static UserApi getInstance(){
        return  userApi;
    }

    public void loginWithMobile(String mobile, String password, Map<String, Object> dataMap,final INetCallBack<JtiModel> callback){
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("password", password);
        params.put("status", LOGIN_STATUS);
        // Extra entries are copied after the fixed fields, so a dataMap key such as "mobile" or
        // "status" overwrites them. Each value is stringified with "" + value, so a null becomes
        // "null".
        if (dataMap != null) {
            Iterator<String> iterator = dataMap.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                params.put(key, "" + dataMap.get(key));
            }
        }

        INetCallBack<JtiModel> loginCallback  = new INetCallBack<JtiModel>() {

            @Override
            public void onResponse(JtiModel jtiModel) {
                HttpRequest.setToken(jtiModel.getAccessToken());
                Logger.d(TAG, "loginWithMobile: onResponse");
                onLoginSuccess(jtiModel);
                callback.onResponse(jtiModel);

            }

            @Override
            public void onError(Exception e, int code) {
                callback.onError(e, code);
            }

            @Override
            public void onLoginError(Exception e, int code, String responseBody) {
                callback.onLoginError(e, code, responseBody);
            }
        };
        String requestUrl = "/app-api/member/auth/login";
        HttpRequest.postJson(requestUrl, params, false, JtiModel.class, loginCallback);

    }
    public void loginWithSms(String mobile, String code, Map<String, Object> dataMap,final INetCallBack<JtiModel> callback){
        //短信验证码登录
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        params.put("code", code);
        // Unlike the password login, no status field is added here.
        if (dataMap != null) {
            Iterator<String> iterator = dataMap.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                params.put(key, "" + dataMap.get(key));
            }
        }

        INetCallBack<JtiModel> loginCallback = new INetCallBack<JtiModel>() {

            @Override
            public void onResponse(JtiModel jtiModel) {
                HttpRequest.setToken(jtiModel.getAccessToken());
                Logger.d(TAG, "loginWithMobile: onResponse");
                onLoginSuccess(jtiModel);
                callback.onResponse(jtiModel);

            }

            @Override
            public void onError(Exception e, int code) {
                callback.onError(e, code);
            }
        };
        String requestUrl = "/app-api/member/auth/sms-login";
        HttpRequest.postJson(requestUrl, params, false, JtiModel.class, loginCallback);
    }
    /**
     * Persists both tokens, has UserManager record and store the user id, then opens the MQTT
     * connection with that id and the access token. It runs before the caller's onResponse, so the
     * caller already sees the updated state.
     */
    private void onLoginSuccess(JtiModel jtiModel) {
        Map<String, String> values = new HashMap<String, String>();
        values.put(keyAccessToken, jtiModel.getAccessToken());
        values.put(keyRefreshToken, jtiModel.getRefreshToken());
        SharedPreferencesHelper.getInstance().save(values);
        UserManager.getInstance().onLogin(jtiModel);
        Logger.d(TAG, "onLoginSuccess: jtiModel" + jtiModel.toString());
        MQTTController.getInstance().connect(jtiModel.getUserId(),jtiModel.getAccessToken());
    }
    public void autoLogin(final INetCallBack<JtiModel> callback) {
        Logger.d("exec autoLogin");
        String refreshToken = SharedPreferencesHelper.getInstance().get(keyRefreshToken);
        int uin = UserManager.getInstance().getUin();
        // With no stored refresh token no request is sent; the callback gets onError with code -1,
        // which AccountManager turns into a rejection with code "-1".
        if (TextUtils.isEmpty(refreshToken)) {
            callback.onError(new RuntimeException("refreshToken is null"), -1);
            Logger.d("exec refreshToken null");
            return;
        }
        Logger.d("exec refreshToken");
        Map<String, String> params = new HashMap<String, String>();
        params.put("refreshToken", refreshToken);
        // personId is the uin that UserManager loaded from preferences or last set at login.
        params.put("personId", String.valueOf(uin));
        params.put("status", LOGIN_STATUS);
        INetCallBack<JtiModel> loginCallback = new INetCallBack<JtiModel>() {

            @Override
            public void onResponse(JtiModel jtiModel) {
                HttpRequest.setToken(jtiModel.getAccessToken());
                onLoginSuccess(jtiModel);
                callback.onResponse(jtiModel);

            }

            @Override
            public void onError(Exception e, int code) {
                callback.onError(e, code);
            }
        };

        String requestUrl = "/app-api/member/auth/refresh-token";
        HttpRequest.postJson(requestUrl, params, false, JtiModel.class, loginCallback);
    }

    /**
     * callback is a raw INetCallBack, so passing the JtiModel to onResponse is unchecked.
     */
    public void loginOneKeyWithToken(String tokenOneKey, Map<String, Object> readableMap,final INetCallBack callback) {
        Logger.d(TAG, "loginOneKeyWithToken");
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", tokenOneKey);
        if (readableMap != null) {
            Iterator<String> iterator = readableMap.keySet().iterator();
            while(iterator.hasNext()) {
                String key = iterator.next();
                params.put(key, "" + readableMap.get(key));
            }
        }

        INetCallBack<JtiModel> loginCallback = new INetCallBack<JtiModel>() {
            @Override
            public void onResponse(JtiModel jtiModel) {
                HttpRequest.setToken(jtiModel.getAccessToken());
                onLoginSuccess(jtiModel);
                callback.onResponse(jtiModel);
            }
            @Override
            public void onError(Exception e, int code) {
                Logger.d(TAG, "loginOneKeyWithToken onError code = " + code);
                callback.onError(e, code);
            }
        };
        String requestUrl = "/app-api/member/auth/login-by-cmi";
        HttpRequest.postJson(requestUrl, params, false, JtiModel.class, loginCallback);

    }
    public void logout(final Promise promise) {

        INetCallBack<Boolean> callback = new INetCallBack<Boolean>() {
            @Override
            public void onResponse(Boolean result) {
                // The promise resolves before local state is cleared. Afterwards both static
                // tokens are set to null, the stored tokens become empty strings, UserManager is
                // reset and MQTT is disconnected. The empty refresh token makes a later autoLogin
                // fail with -1.
                promise.resolve(String.format("{code: 200,result:%s,msg: 'success'}",true));
                AccountManager.token = null;
                Map<String, String> values = new HashMap<String, String>();
                values.put(keyAccessToken, "");
                values.put(keyRefreshToken, "");
                UserManager.getInstance().onLogout();
                HttpRequest.token = null;
                SharedPreferencesHelper.getInstance().save(values);
                MQTTController.getInstance().disConnect();
            }
            @Override
            public void onError(Exception e, int code) {
                promise.reject(String.valueOf(code), e.getMessage());
            }
        };
        String url = "/app-api/member/auth/logout";
        Map<String, String> params = new HashMap<String, String>();
        // Posts an empty body; on failure nothing local is cleared and the promise is rejected
        // with the code.
        HttpRequest.postJson(url, params, false, Boolean.class, callback);
    }
}
