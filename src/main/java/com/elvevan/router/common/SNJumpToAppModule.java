package com.elvevan.router.common;

import com.elvevan.router.util.ApkUtils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native module registered as "SNJumpToApp": opens an app installed on the phone.
 */
public class SNJumpToAppModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;
    private static SNJumpToAppModule mInstance;

    private SNJumpToAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    public static SNJumpToAppModule getInstance(ReactApplicationContext context) {
        if (mInstance == null) {
            mInstance = new SNJumpToAppModule(context);
        }
        return mInstance;
    }

    @Override
    public String getName() {
        return "SNJumpToApp";
    }

    /**
     * Resolves false when no app with that package is installed, else opens it and resolves true.
     */
    @ReactMethod
    public void jumpToApp(String packageName, Promise promise) {
        if (ApkUtils.getVersionName(mContext, packageName) == null) {
            promise.resolve(false);
            return;
        }
        ApkUtils.startApp(mContext, packageName);
        promise.resolve(true);
    }
}
