// Stand-in for React Native 0.68's ReactRootView: the view that JS renders into.
package com.facebook.react;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * In this stub, startReactApplication only records the module name and builds the context; nothing
 * is rendered.
 */
public class ReactRootView extends FrameLayout {
    private boolean mIsFabric;
    private String mJSModuleName;

    public ReactRootView(Context context) {
        super(context);
    }

    public void setIsFabric(boolean isFabric) {
        mIsFabric = isFabric;
    }

    public boolean isFabric() {
        return mIsFabric;
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName) {
        mJSModuleName = moduleName;
        reactInstanceManager.createReactContextInBackground();
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }
}
