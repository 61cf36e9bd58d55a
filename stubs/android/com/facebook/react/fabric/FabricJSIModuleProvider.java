// Stand-in for React Native 0.68's FabricJSIModuleProvider (new architecture; only compiled against).
package com.facebook.react.fabric;

import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.uimanager.ViewManagerRegistry;

public class FabricJSIModuleProvider implements JSIModuleProvider<UIManager> {
    /**
     * Drops all arguments; React Native's keeps them for Fabric's UIManager.
     */
    public FabricJSIModuleProvider(ReactApplicationContext reactApplicationContext, ComponentFactory componentFactory,
                                   EmptyReactNativeConfig config, ViewManagerRegistry viewManagerRegistry) {
    }
}
