/*
 * Sends a named event with a payload to JavaScript through RCTDeviceEventEmitter on the current
 * React context.
 */
package com.elvevan.router.util;

import com.alibaba.fastjson.JSON;
import com.elvevan.router.AppContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNEvent {
    public static void emit(String eventName, Object param) {
        if (param == null) param = "";
        ReactContext reactContext = AppContext.getReactApplication().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // Before the React context exists the event is dropped, and only a debug line with the
        // JSON payload is logged.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, param);
        } else {
            Logger.d(" RNEvent.emit " + eventName + ":" + JSON.toJSONString(param) + " fail");
        }
    }
}
