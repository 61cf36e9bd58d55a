// Stand-in for React Native 0.68's JSIModuleProvider (new architecture; only compiled against).
package com.facebook.react.bridge;

public interface JSIModuleProvider<T> {
}
