/*
 * Holds process-wide static references to the Application and ReactApplication and caches a device
 * identifier in SERIAL. The getters return whatever the setters last stored, which is null until
 * they run, so setApplication must be called before getContext, getApplication or initP2PSERIAL
 * are used.
 */
package com.elvevan.router;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.elvevan.router.util.Logger;
import com.facebook.react.ReactApplication;

public class AppContext {
    private static Application application;
    private static ReactApplication reactApplication;
    private static final String TAG = "AppContext";
    public static String SERIAL = "";

    public static Context getContext(){
        return application;
    }

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        AppContext.application = application;
    }
    public static ReactApplication getReactApplication() {
        return reactApplication;
    }

    public static void setReactApplication(ReactApplication reactApplication) {
        AppContext.reactApplication = reactApplication;
    }
    /**
     * Reads ANDROID_ID from Settings.Secure only while SERIAL is empty and keeps it in the static
     * field, so later calls return the cached value without another lookup; it dereferences the
     * stored Application, so setApplication must have run first.
     */
    public static String initP2PSERIAL() {
        Logger.d("initP2PSERIAL 1" + SERIAL);
        if (TextUtils.isEmpty(SERIAL)) {
            Logger.d("initP2PSERIAL 2" + SERIAL);
            Context ctx = AppContext.application;
            if (TextUtils.isEmpty(SERIAL) || "unknown".equals(SERIAL)) {
                SERIAL = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                Log.e("chenxy", "chenxy onRequestPermissionsResult: get android ID = " + SERIAL);
            }
        }
        Log.i("chenxy", "init Serial = " + SERIAL);
        return SERIAL;
    }

}
