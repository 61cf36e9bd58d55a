/*
 * Hosts the React Native root component and relays two Android callbacks, permission results and
 * destruction, to at most one listener each, registered through the setters. Creation stores the
 * activity in a thread-local and sets the full-screen layout flag, and the delegate builds a root
 * view with the Fabric renderer turned off.
 */
package com.elvevan.router;

import android.os.Bundle;
import android.view.View;

import com.elvevan.router.common.ThreadLocalManager;
import com.elvevan.router.listener.LifeCycleDestroyListener;
import com.elvevan.router.listener.RequestPermissionListener;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

public class MainActivity extends ReactActivity {
    private RequestPermissionListener mRequestPermissionListener;
    private LifeCycleDestroyListener mLifeCycleDestroyListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means saved state is not restored when the
        // activity is recreated.
        super.onCreate(null);
        // onCreate runs on the main thread, so the activity can be fetched from that thread's
        // slot.
        ThreadLocalManager.tl.set(this);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; each setter call replaces the previous listener, so only the
        // latest one is notified.
        if (mLifeCycleDestroyListener != null) {
            mLifeCycleDestroyListener.onDestroy();
        }
    }

    @Override
    protected String getMainComponentName() {
        // React Native mounts the JavaScript component registered under exactly this name.
        return "RouterProject";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivityDelegate(this, getMainComponentName());
    }

    public static class MainActivityDelegate extends ReactActivityDelegate {
        public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
            super(activity, mainComponentName);
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView reactRootView = new ReactRootView(getContext());
            reactRootView.setIsFabric(false);
            return reactRootView;
        }
    }

    /**
     * 权限申请结果 回调接口
     */
    public void setOnPermissionResultListener(RequestPermissionListener listener) {
        mRequestPermissionListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRequestPermissionListener != null) {
            mRequestPermissionListener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * 监听activity的onDestroy
     */
    public void setOnLifeCycleDestroyListener(LifeCycleDestroyListener listener) {
        mLifeCycleDestroyListener = listener;
    }
}
