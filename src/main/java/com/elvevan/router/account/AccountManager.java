/*
 * Exposes login, logout and one-key login to JavaScript. The password, SMS, refresh-token and
 * one-key-token logins all pass their promise to getLoginCallback. That callback settles the
 * promise from UserApi's result and copies the access token into the static token field.
 * doOneKeyLogin and preGetPhoneNum call AuthnHelper directly and need initOneKeyLoginSDK to have
 * run first, because mAuthnHelper is only assigned there.
 */
package com.elvevan.router.account;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.elvevan.router.Entity.JtiModel;
import com.elvevan.router.net.HttpReactModule;
import com.elvevan.router.net.INetCallBack;
import com.elvevan.router.util.Logger;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager extends ReactContextBaseJavaModule {
    private static AccountManager mInstance;

    private ReactApplicationContext mContext;
    public final static String TAG = "AccountManager";
    private AccountManager(ReactApplicationContext reactApplicationContext){
        this.mContext = reactApplicationContext;
    }

    /**
     * Returns one cached instance; the context is used only on the first call, and later contexts
     * are ignored.
     */
    public static AccountManager getInstance(ReactApplicationContext context) {
        if (mInstance == null) {
            mInstance = new AccountManager(context);
        }
        return mInstance;
    }

    @Override
    public String getName() {
        return "AccountManager";
    }


    private static String APP_CLIENT_ID = "YOUR_APP_CLIENT_ID";
    private static String APP_CLIENT_KEY = "YOUR_APP_CLIENT_KEY";
    private AuthnHelper mAuthnHelper;
    /**
     * Set on each successful login by getLoginCallback and set to null by UserApi.logout.
     */
    public static String token = "";

    /**
     * 一键登录初始化
     */
    private void initLoginSdk(Context context) {
        Logger.d("IotSDKImpl initLoginSdk");
        mAuthnHelper = AuthnHelper.getInstance(context);
        mAuthnHelper.setDebugMode(true);
        mAuthnHelper.init(APP_CLIENT_ID, APP_CLIENT_KEY);
        mAuthnHelper.setTimeOut(12000);
    }

    @ReactMethod
    public void initOneKeyLoginSDK(){
        // With no React context nothing is initialised, so mAuthnHelper stays null and the one-key
        // methods would throw NullPointerException.
        if (mContext != null) {
            initLoginSdk(mContext);
        }

    }

    /**
     * 登录请求
     */
    @ReactMethod
    public void login(final String mobile, final String password,final ReadableMap readableMap, Promise promise){
        Logger.d("login");

        INetCallBack<JtiModel> callback = getLoginCallback(promise);

        // readableMap must not be null, since toHashMap is called on it directly; its entries
        // become extra request fields.
        UserApi.getInstance().loginWithMobile(mobile, password,readableMap.toHashMap(), callback);

    }


    /**
     * 验证码登录
     */
    @ReactMethod
    public void smsLogin(final String mobile, final String code,final ReadableMap readableMap, Promise promise){
        Logger.d("login");
        INetCallBack<JtiModel> callback = getLoginCallback(promise);

        UserApi.getInstance().loginWithSms(mobile, code, readableMap.toHashMap(), callback);

    }
    /**
     * 退出登录
     */
    @ReactMethod
    public void logout(final Promise promise){
        Logger.d("logout");
        UserApi.getInstance().logout(promise);
    }

    /**
     * 自动登录（使用保存的refreshToken）
     */
    @ReactMethod
    public void autoLogin(Promise promise){
        Logger.d("autoLogin");
        INetCallBack<JtiModel> callback = getLoginCallback(promise);
        UserApi.getInstance().autoLogin(callback);
    }

    /**
     * 一键登录，拉取token
     */
    @ReactMethod
    public void doOneKeyLogin(final Promise promise){
        Logger.d("doOneKeyLogin");
        TokenListener listener = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject result) {
                promise.resolve(result.toString());
            }
        };
        // The listener resolves the promise with the SDK's raw JSON text in every case, so
        // JavaScript must inspect that text to tell success from failure.
        mAuthnHelper.getTokenImp("3", listener, true);
    }

    /**
     * 一键登录拉取phone
     */
    @ReactMethod
    public void preGetPhoneNum(final Promise promise){
        Logger.d(TAG, "preGetPhoneNum");
        TokenListener tokenListener = new TokenListener() {
            @Override
            public void onGetTokenComplete(JSONObject jsonObject) {
                Logger.json("onGetTokenComplete:", jsonObject);
                promise.resolve(jsonObject.toString());
            }
        };
        // Like doOneKeyLogin, this never rejects; the SDK response is passed through unchanged.
        mAuthnHelper.umcLoginPre(tokenListener, false);
    }

    /**
     * 一键登录
     */
    @ReactMethod
    public void oneKeyLoginWithToken(final String token, final ReadableMap readableMap, final Promise promise){
        Logger.d(TAG, "loginOneKeyWithToken");
        INetCallBack<JtiModel> callback = getLoginCallback(promise);
        UserApi.getInstance().loginOneKeyWithToken(token,  readableMap.toHashMap(), callback);
    }



    /**
     * RESULT_SUCCESS 成功信息格式
     * RESULT_FAIL   失败信息格式
     */
    String RESULT_SUCCESS = "{code: 200,result:%s,msg: 'success'}";
    /**
     * These are String.format templates with unquoted keys and single-quoted strings, so the
     * output is not strict JSON.
     */
    String RESULT_FAIL = "{code: %s, message: '%s'}";

    /**
     * RESULT_FAIL   失败信息格式（带后台返回的status）
     */
    String RESULT_FAIL_D = "{status:%s,code: %s, message: '%s'}";

    /**
     * Builds the callback shared by all login paths. On success it resolves with RESULT_SUCCESS
     * wrapped around a one-entry map; for example, mobile 123 gives {code:
     * 200,result:{"mobile":"123"},msg: 'success'}. A plain error rejects, using the numeric code
     * as a string.
     */
    private INetCallBack<JtiModel> getLoginCallback(Promise promise) {
        return new INetCallBack<JtiModel>() {

            @Override
            public void onResponse(JtiModel jtiModel) {
                Map<String, String> userInfo = new HashMap();
                userInfo.put("mobile",""+jtiModel.getMobile());
                token = jtiModel.getAccessToken();
                promise.resolve(String.format(RESULT_SUCCESS,JSON.toJSONString(userInfo)));
            }

            @Override
            public void onError(Exception e, int code) {
                Logger.e(TAG, "getLoginCallback onError  code = " + code);
                promise.reject(String.valueOf(code), e.getMessage());
            }

            @Override
            public void onError(Exception e, int code,int status) {
                // This variant resolves instead of rejecting, so errors that carry a backend
                // status reach JavaScript through the success path as RESULT_FAIL_D with the
                // message escaped.
                promise.resolve(String.format(RESULT_FAIL_D,status,code, HttpReactModule.escape(e.getMessage())));
            }

            @Override
            public void onLoginError(Exception e, int code, String responseBody) {
                Logger.e(TAG, "getLoginCallback onLoginError  code = " + code);
                // Stays 0 when the body is not valid JSON or lacks remainFailCount, because optInt
                // returns 0 for a missing key.
                int remainFailCount = 0;
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    remainFailCount = jsonObject.optInt("remainFailCount");
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
                WritableMap writableMap = Arguments.createMap();
                writableMap.putInt("remainFailCount", remainFailCount);
                // The count travels in the rejection's userInfo map, so JavaScript can read the
                // remaining attempts.
                promise.reject(String.valueOf(code), e.getMessage(), writableMap);
            }
        };
    }
}
