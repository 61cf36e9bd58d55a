// Stand-in for the PackageList that React Native's autolinking generates from the JS dependencies;
// none are known here, so it lists no package.
package com.facebook.react;

import java.util.ArrayList;
import java.util.List;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public List<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
