// Stand-in for React Native 0.68's UIManager (new architecture; only compiled against).
package com.facebook.react.bridge;

public interface UIManager {
}
