// Stand-in for React Native 0.68's Fabric CoreComponentsRegistry (new architecture; only compiled
// against: the real one is native).
package com.facebook.react.fabric;

public class CoreComponentsRegistry {
    public static CoreComponentsRegistry register(ComponentFactory componentFactory) {
        throw new UnsupportedOperationException("Fabric needs React Native's native libraries");
    }
}
