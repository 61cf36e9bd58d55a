// Stand-in for React Native 0.68's ReactInstanceManager: one ReactApplicationContext, each package's
// native modules and view managers created once, and the current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub builds the context synchronously on the calling thread, unlike React Native, which
 * loads the JS bundle in the background.
 */
public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private volatile ReactApplicationContext mCurrentReactContext;
    private List<ViewManager> mViewManagers;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    /** Builds the context and registers every package's modules, as loading the JS bundle would. */
    public synchronized void createReactContextInBackground() {
        if (mCurrentReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(context));
        }
        context.initializeWithModules(modules);
        getOrCreateViewManagers(context);
        mCurrentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public synchronized List<ViewManager> getOrCreateViewManagers(ReactApplicationContext catalystApplicationContext) {
        if (mViewManagers == null) {
            mViewManagers = new ArrayList<>();
            for (ReactPackage reactPackage : mPackages) {
                mViewManagers.addAll(reactPackage.createViewManagers(catalystApplicationContext));
            }
        }
        return mViewManagers;
    }

    public ViewManager createViewManager(String viewManagerName) {
        for (ViewManager viewManager : getOrCreateViewManagers(mCurrentReactContext)) {
            if (viewManager.getName().equals(viewManagerName)) {
                return viewManager;
            }
        }
        return null;
    }

    public void onHostResume(Activity activity) {
        mCurrentReactContext.onHostResume(activity);
    }
}
