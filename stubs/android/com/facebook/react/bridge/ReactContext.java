// Stand-in for React Native 0.68's ReactContext: the registered native modules, the current activity
// and the JS modules, of which the device event emitter delivers each event to the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private volatile Activity mCurrentActivity;
    private volatile DeviceEventManagerModule.RCTDeviceEventEmitter mJSEventReceiver;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        for (NativeModule module : modules) {
            mNativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        return mNativeModules.get(moduleName);
    }

    public boolean hasActiveCatalystInstance() {
        return !mNativeModules.isEmpty();
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /** Where the JS side listens for the events that native code emits. */
    public void setJSEventReceiver(DeviceEventManagerModule.RCTDeviceEventEmitter receiver) {
        mJSEventReceiver = receiver;
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
            DeviceEventManagerModule.RCTDeviceEventEmitter receiver = mJSEventReceiver;
            if (receiver != null) {
                receiver.emit(eventName, data);
            }
        };
        return jsInterface.cast(emitter);
    }
}
