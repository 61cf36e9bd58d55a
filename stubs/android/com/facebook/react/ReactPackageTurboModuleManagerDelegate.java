// Stand-in for React Native 0.68's TurboModule delegate; only the new-architecture host compiles
// against it.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactPackageTurboModuleManagerDelegate {
    protected ReactPackageTurboModuleManagerDelegate(ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    }

    protected abstract void maybeLoadOtherSoLibraries();

    public abstract static class Builder {
        protected abstract ReactPackageTurboModuleManagerDelegate build(ReactApplicationContext context, List<ReactPackage> packages);
    }
}
