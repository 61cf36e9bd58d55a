/*
 * Serves the JS module "SNSystemInfo": device and app version details, and turning screenshots off
 * or on for the current activity. loadAppInfo combines Build fields, a device id and version data
 * from read() into one map for JS. The screenshot methods add or clear FLAG_SECURE on the activity
 * window. Both resolve false when there is no activity and true otherwise.
 */
package com.elvevan.router.common;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.DeviceUtils;
import com.elvevan.router.R;
import com.elvevan.router.util.Logger;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

public class SystemInfoModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SystemInfoModule";
    private ReactApplicationContext mContext;
    /**
     * Holds the single shared instance returned by getInstance.
     */
    private static SystemInfoModule mInstance;

    public SystemInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    /**
     * Builds the instance lazily from the first context passed in. Later calls return that same
     * object and ignore their argument.
     */
    public static SystemInfoModule getInstance(ReactApplicationContext context) {
        if (mInstance == null) {
            mInstance = new SystemInfoModule(context);
        }
        return mInstance;
    }

    @Override
    public String getName() {
        return "SNSystemInfo";
    }

    @ReactMethod
    public void loadAppInfo(Promise p) {
        // Logs every Build field as JSON for debugging. The values sent to JS are read separately
        // below.
        Logger.d("loadAppInfo", JSON.toJSONString(new Build()));
        Map<String, String> versionInfo  = read();
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("OSCode", Build.VERSION.SDK_INT);
        writableMap.putString("OSName", Build.VERSION.RELEASE);
        writableMap.putString("BRAND", Build.BRAND);
        writableMap.putString("MODEL", Build.MODEL);
        writableMap.putString("MANUFACTURER", Build.MANUFACTURER);
        writableMap.putString("appVersion", versionInfo.get("VERSION_NAME"));
        writableMap.putString("appVersionCode", versionInfo.get("VERSION_CODE"));
        // The value sent under SERIAL is DeviceUtils' unique device id, not the hardware serial
        // number.
        writableMap.putString("SERIAL", DeviceUtils.getUniqueDeviceId());
        writableMap.putString("appName", mContext.getString(R.string.app_name_release));
        p.resolve(writableMap);
    }

    @ReactMethod
    public void disableScreenShot(Promise p) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            p.resolve(false);
            return;
        }
        // The flag is set later on the UI thread, so the promise below resolves true before the
        // window has changed.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
        p.resolve(true);
    }

    @ReactMethod
    public void enableScreenShot(Promise p) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            p.resolve(false);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing FLAG_SECURE allows screenshots and screen recording of this window
                // again.
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
        p.resolve(true);
    }

    /**
     * Starts from the defaults "1" and "1.0" and overwrites them from PackageManager. If the
     * lookup throws, the defaults are returned.
     */
    private Map<String,String> read() {
        Map<String,String> map = new HashMap<>();
        map.put("VERSION_CODE", "1");
        map.put("VERSION_NAME", "1.0");
        try {
            PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

            // From Android P on, the version code is read as a long through getLongVersionCode;
            // older releases use the int versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                map.put("VERSION_CODE", pinfo.getLongVersionCode()  + "");
                // String concatenation turns a null versionName into the text "null" rather than a
                // null entry.
                map.put("VERSION_NAME", pinfo.versionName  + "");

            }else {
                map.put("VERSION_CODE", pinfo.versionCode  + "");
                map.put("VERSION_NAME", pinfo.versionName  + "");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return  map;
    }

}
