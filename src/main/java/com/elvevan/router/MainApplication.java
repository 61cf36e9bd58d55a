/*
 * Application entry point for React Native. It supplies the host that builds the JS runtime and
 * registers itself in AppContext once it is created. Both hosts are built with the application,
 * but getReactNativeHost hands out only the one chosen by BuildConfig.IS_NEW_ARCHITECTURE_ENABLED.
 */
package com.elvevan.router;

import android.app.Application;

import com.elvevan.router.newarchitecture.MainApplicationReactNativeHost;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, there is no dev menu and no connection to a packager;
            // the bundled JS is used.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The autolinked packages come first, and RouterReactPackage is appended so the app's
            // own modules and views are registered with them.
            List<ReactPackage> packages = new PackageList(this).getPackages();
            packages.add(new RouterReactPackage());
            return packages;
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    private final ReactNativeHost mNewArchitectureNativeHost = new MainApplicationReactNativeHost(this);

    @Override
    public ReactNativeHost getReactNativeHost() {
        if (BuildConfig.IS_NEW_ARCHITECTURE_ENABLED) {
            return mNewArchitectureNativeHost;
        } else {
            return mReactNativeHost;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppContext is filled after super.onCreate, so other code can reach both the application
        // and its React host through it.
        AppContext.setApplication(this);
        AppContext.setReactApplication(this);
    }
}
