// Stand-in for React Native 0.68's NativeModule.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
