// Stand-in for React Native 0.68's JavaScriptContextHolder (new architecture; only compiled against).
package com.facebook.react.bridge;

public class JavaScriptContextHolder {
}
