/*
 * A lazily created singleton that wraps the system WifiManager to read the SSID of the current
 * Wi-Fi connection.
 */
package com.elvevan.router.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 当前连接的WIFI信息
 */
public class WifiMgr {
    private static WifiMgr mInstance;
    private final WifiManager mWifiManager;

    private WifiMgr(Context context) {
        // It uses the application context, so the singleton never holds on to the caller's
        // Activity.
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiMgr getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WifiMgr(context);
        }
        return mInstance;
    }

    public String getCurSSid() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        // Gives null when there is no connection info; otherwise the SSID exactly as WifiInfo
        // reports it.
        return wifiInfo == null ? null : wifiInfo.getSSID();
    }
}
