/*
 * Calls the SNSystemInfo and SNJumpToApp native modules by name through the js helper from
 * AppTestBase, waiting up to the given milliseconds for each answer. It checks the answers against
 * the test activity's window and against Robolectric's package manager and application. The jump
 * test needs its steps in this order: an uninstalled package must answer false first, and only
 * then is the package installed with a launcher activity, after which true and a started activity
 * are expected.
 */
package com.elvevan.router.common;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.view.WindowManager;

import com.elvevan.router.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemInfoModuleTest extends AppTestBase {

    @Test
    public void loadAppInfoDescribesDeviceAndApp() throws Exception {
        // assertEquals uses equals, so OSCode must come back as the Integer 35 and appVersionCode
        // as the String "3", not as a number.
        Map<?, ?> info = (Map<?, ?>) js.call("SNSystemInfo", "loadAppInfo").await(5000).value;
        assertEquals(35, info.get("OSCode"));
        assertEquals("1.1.0_20230117_beta", info.get("appVersion"));
        assertEquals("3", info.get("appVersionCode"));
        assertEquals("泛全云店", info.get("appName"));
        // String.valueOf turns a missing SERIAL into "null", so only an empty string value fails
        // this check.
        assertFalse(String.valueOf(info.get("SERIAL")).isEmpty());
    }

    @Test
    public void screenShotsAreDisabledAndEnabledAgain() throws Exception {
        js.call("SNSystemInfo", "disableScreenShot").await(1000);
        // Only the FLAG_SECURE bit is tested, so other window flags may be either set or clear.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        js.call("SNSystemInfo", "enableScreenShot").await(1000);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void jumpToAppOpensAnInstalledAppOnly() throws Exception {
        assertEquals(false, js.call("SNJumpToApp", "jumpToApp", "com.example.camera").await(1000).value);

        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo camera = new PackageInfo();
        camera.packageName = "com.example.camera";
        camera.versionName = "2.0";
        camera.applicationInfo = new ApplicationInfo();
        camera.applicationInfo.packageName = camera.packageName;
        packages.installPackage(camera);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(camera.packageName);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.activityInfo = new ActivityInfo();
        resolveInfo.activityInfo.packageName = camera.packageName;
        resolveInfo.activityInfo.name = "com.example.camera.Main";
        // Installing the package gives it no launchable activity, so this registers one for the
        // package's main launcher intent.
        packages.addResolveInfoForIntent(launcher, resolveInfo);

        assertEquals(true, js.call("SNJumpToApp", "jumpToApp", "com.example.camera").await(1000).value);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.example.camera", started.getComponent().getPackageName());
    }
}
