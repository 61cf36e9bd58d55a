// Stand-in for React Native 0.68's Promise: the JS side's answer to a native call.
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, WritableMap userInfo);
}
