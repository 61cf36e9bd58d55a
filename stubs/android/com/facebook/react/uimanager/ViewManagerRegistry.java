// Stand-in for React Native 0.68's ViewManagerRegistry (new architecture; only compiled against).
package com.facebook.react.uimanager;

import java.util.List;

public class ViewManagerRegistry {
    public ViewManagerRegistry(List<ViewManager> viewManagers) {
    }
}
