// Stand-in for the one-key login SDK's TokenListener (a sign-in service: not rebuilt here).
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(JSONObject result);
}
