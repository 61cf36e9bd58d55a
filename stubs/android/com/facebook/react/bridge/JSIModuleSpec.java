// Stand-in for React Native 0.68's JSIModuleSpec (new architecture; only compiled against).
package com.facebook.react.bridge;

public interface JSIModuleSpec {
    JSIModuleType getJSIModuleType();

    JSIModuleProvider<?> getJSIModuleProvider();
}
