// Plain stand-in for the one-key login SDK (a sign-in service that asks the mobile operator for the
// SIM's number). There is no operator here: the number comes from the system property
// cmic.sim.number. Without it both calls answer a failure result.
package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {
    private static AuthnHelper instance;

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void init(String appId, String appKey) {
    }

    public void setTimeOut(long timeOut) {
    }

    /** Answers the SIM's number, masked. */
    public void umcLoginPre(TokenListener listener, boolean cancelable) {
        String number = System.getProperty("cmic.sim.number");
        listener.onGetTokenComplete(number == null ? failure()
                : result("securityphone", number.substring(0, 3) + "****" + number.substring(number.length() - 4)));
    }

    /** Answers a token that names the SIM's number; the server stand-in reads it back. */
    public void getTokenImp(String loginType, TokenListener listener, boolean cancelable) {
        String number = System.getProperty("cmic.sim.number");
        listener.onGetTokenComplete(number == null ? failure() : result("token", "cmi:" + number));
    }

    private static JSONObject result(String key, String value) {
        try {
            return new JSONObject().put("resultCode", "0").put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject failure() {
        try {
            return new JSONObject().put("resultCode", "-1").put("desc", "no SIM number");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
