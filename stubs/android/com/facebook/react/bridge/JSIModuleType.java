// Stand-in for React Native 0.68's JSIModuleType (new architecture; only compiled against).
package com.facebook.react.bridge;

public enum JSIModuleType {
    UIManager
}
