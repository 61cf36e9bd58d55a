/*
 * Supplies React Native's host settings for the app's new-architecture setup: the autolinked
 * package list, the JS main module name, a TurboModule delegate builder and a JSI module package.
 * The only JSI module it contributes is the UIManager. Its provider builds a Fabric component
 * factory from the core and app registries, together with the view managers of the current
 * instance manager. React Native calls these overrides itself.
 */
package com.elvevan.router.newarchitecture;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvevan.router.newarchitecture.components.MainComponentsRegistry;
import com.elvevan.router.newarchitecture.modules.MainApplicationTurboModuleManagerDelegate;
import com.facebook.react.PackageList;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactPackageTurboModuleManagerDelegate;
import com.facebook.react.bridge.JSIModulePackage;
import com.facebook.react.bridge.JSIModuleProvider;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.fabric.ComponentFactory;
import com.facebook.react.fabric.CoreComponentsRegistry;
import com.facebook.react.fabric.EmptyReactNativeConfig;
import com.facebook.react.fabric.FabricJSIModuleProvider;
import com.facebook.react.uimanager.ViewManagerRegistry;

import java.util.ArrayList;
import java.util.List;

public class MainApplicationReactNativeHost extends ReactNativeHost {
  public MainApplicationReactNativeHost(Application application) {
    super(application);
  }

  @Override
  public boolean getUseDeveloperSupport() {
    // Returns a constant, so developer support stays off in every build and no build flag is
    // consulted.
    return false;
  }

  @NonNull
  @Override
  protected List<ReactPackage> getPackages() {
    // Packages come from the PackageList bound to this host, so a new autolinked library needs no
    // change here.
    return new PackageList(this).getPackages();
  }

  @NonNull
  @Override
  protected String getJSMainModuleName() {
    return "index";
  }

  @NonNull
  @Override
  protected ReactPackageTurboModuleManagerDelegate.Builder getReactPackageTurboModuleManagerDelegateBuilder() {
    // Hands React Native the app's own delegate builder, so TurboModules are resolved through
    // MainApplicationTurboModuleManagerDelegate.
    return new MainApplicationTurboModuleManagerDelegate.Builder();
  }

  @Nullable
  @Override
  protected JSIModulePackage getJSIModulePackage() {
    return new JSIModulePackage() {
      @Override
      public List<JSIModuleSpec> getJSIModules(final ReactApplicationContext reactApplicationContext,
                                               final JavaScriptContextHolder jsContext) {
        final List<JSIModuleSpec> specs = new ArrayList<>();

        specs.add(new JSIModuleSpec() {
          @Override
          public JSIModuleType getJSIModuleType() {
            return JSIModuleType.UIManager;
          }

          @Override
          public JSIModuleProvider<UIManager> getJSIModuleProvider() {
            final ComponentFactory componentFactory = new ComponentFactory();
            // Both registries attach to the same factory before it is handed to the provider; the
            // registry objects they return are discarded.
            CoreComponentsRegistry.register(componentFactory);
            MainComponentsRegistry.register(componentFactory);
            final ReactInstanceManager  reactInstanceManager = getReactInstanceManager();

            // getReactInstanceManager is called inside the provider, so the instance manager is
            // read when React Native asks for the UIManager, not when this package is built.
            ViewManagerRegistry viewManagerRegistry = new ViewManagerRegistry(
                    reactInstanceManager.getOrCreateViewManagers(reactApplicationContext));

            return new FabricJSIModuleProvider(
                reactApplicationContext,
                componentFactory,
                new EmptyReactNativeConfig(), viewManagerRegistry);
          }
        });
        return specs;
      }
    };
  }
}
