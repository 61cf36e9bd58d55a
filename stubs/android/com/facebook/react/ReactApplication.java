// Stand-in for React Native 0.68's ReactApplication (the real runtime needs its native libraries).
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
