// Stand-in for React Native 0.68's Arguments.
package com.facebook.react.bridge;

import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** The JS side's objects: values are kept as the bridge hands them (numbers as doubles). */
    public static WritableNativeMap makeNativeMap(Map<String, Object> map) {
        WritableNativeMap nativeMap = new WritableNativeMap();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            nativeMap.put(entry.getKey(), entry.getValue());
        }
        return nativeMap;
    }
}
