// Stand-in for React Native 0.68's JSIModulePackage (new architecture; only compiled against).
package com.facebook.react.bridge;

import java.util.List;

public interface JSIModulePackage {
    List<JSIModuleSpec> getJSIModules(ReactApplicationContext reactApplicationContext, JavaScriptContextHolder jsContext);
}
