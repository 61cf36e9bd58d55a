// Stand-in for React Native 0.68's EmptyReactNativeConfig (new architecture; only compiled against).
package com.facebook.react.fabric;

public class EmptyReactNativeConfig {
}
