// Stand-in for React Native 0.68's BaseJavaModule.
package com.facebook.react.bridge;

public abstract class BaseJavaModule implements NativeModule {
    public void onCatalystInstanceDestroy() {
    }
}
