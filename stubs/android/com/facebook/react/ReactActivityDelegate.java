// Stand-in for React Native 0.68's ReactActivityDelegate: creates and starts the root view and
// hands the resumed activity to the instance manager.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * This stub always starts the root view, even with a null component name, which React Native's
 * delegate skips.
 */
public class ReactActivityDelegate {
    private final Activity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    protected ReactRootView createRootView() {
        return new ReactRootView(getContext());
    }

    protected Context getContext() {
        return mActivity;
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) mActivity.getApplication()).getReactNativeHost();
    }

    protected void onCreate(Bundle savedInstanceState) {
        ReactRootView rootView = createRootView();
        rootView.startReactApplication(getReactNativeHost().getReactInstanceManager(), mMainComponentName);
        mActivity.setContentView(rootView);
    }

    protected void onResume() {
        getReactNativeHost().getReactInstanceManager().onHostResume(mActivity);
    }
}
