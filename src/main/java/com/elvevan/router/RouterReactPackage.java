/*
 * Supplies React Native with the native modules and the view manager that JavaScript can reach.
 * createNativeModules builds a fresh list on each call. ToastUtilBridge and PermissionManagerImpl
 * are constructed anew each time. AccountManager comes from a cached instance, so only the context
 * from its first creation is kept.
 */
package com.elvevan.router;

import com.elvevan.router.account.AccountManager;
import com.elvevan.router.common.AppUpdate;
import com.elvevan.router.common.LocalDeviceSearchModule;
import com.elvevan.router.common.PermissionManagerImpl;
import com.elvevan.router.common.SNJumpToAppModule;
import com.elvevan.router.common.SystemInfoModule;
import com.elvevan.router.common.ToastUtilBridge;
import com.elvevan.router.net.HttpReactModule;
import com.elvevan.router.view.MyRecyclerViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 导出的 React模块
 */
public class RouterReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        List<NativeModule>  modules = new ArrayList<>();
        modules.add(HttpReactModule.getInstance(reactContext));
        modules.add(AccountManager.getInstance(reactContext));
        // JavaScript reaches each module by the name its getName returns; for example,
        // AccountManager is registered as "AccountManager".
        modules.add(new ToastUtilBridge(reactContext));
        // 权限申请管理
        modules.add(new PermissionManagerImpl(reactContext));
        //局域网搜索设备
        modules.add(LocalDeviceSearchModule.getInstance(reactContext));
        //app升级
        modules.add(AppUpdate.getInstance(reactContext));
        // 获取设备的信息
        modules.add(SystemInfoModule.getInstance(reactContext));
        // 跳转到手机已安装的app
        modules.add(SNJumpToAppModule.getInstance(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {


        // Arrays.asList returns a fixed-size list holding the single view manager, so it cannot be
        // added to.
        return Arrays.<ViewManager>asList(
                new MyRecyclerViewManager()
        );
    }
}
