/*
 * Extends React Native's package-based TurboModule delegate with native hooks, a Builder the host
 * uses to create it, and a one-time load of the app's native module library. initHybrid and
 * canCreateTurboModule are implemented natively, so that library has to be loaded before they run.
 */
package com.elvevan.router.newarchitecture.modules;

import com.facebook.jni.HybridData;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplicationTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {

  private static volatile boolean sIsSoLibraryLoaded;

  protected MainApplicationTurboModuleManagerDelegate(ReactApplicationContext reactApplicationContext, List<ReactPackage> packages) {
    super(reactApplicationContext, packages);
  }

  protected native HybridData initHybrid();

  native boolean canCreateTurboModule(String moduleName);

  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    protected MainApplicationTurboModuleManagerDelegate build(
            ReactApplicationContext context,
            List<ReactPackage> packages) {
      return new MainApplicationTurboModuleManagerDelegate(context, packages);
    }
  }

  @Override
  protected synchronized void maybeLoadOtherSoLibraries() {
    // The static volatile flag makes the load happen once per process across all instances;
    // synchronized keeps two calls on the same instance from loading together.
    if (!sIsSoLibraryLoaded) {
      // Load the app's native module library only once.
      SoLoader.loadLibrary("routerproject_appmodules");
      sIsSoLibraryLoaded = true;
    }
  }
}
