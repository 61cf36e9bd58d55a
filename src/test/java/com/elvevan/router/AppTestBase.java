package com.elvevan.router;

import com.elvevan.router.account.AccountManager;
import com.elvevan.router.common.AppUpdate;
import com.elvevan.router.common.LocalDeviceSearchModule;
import com.elvevan.router.common.SNJumpToAppModule;
import com.elvevan.router.common.SystemInfoModule;
import com.elvevan.router.net.HttpReactModule;
import com.elvevan.router.util.PermissionSharePreferences;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.DatagramSocket;

import standin.JsSide;

/**
 * Starts the app as a device would (MainApplication, MainActivity) and attaches the JS side. The
 * modules' singletons are dropped first, as a new process would have them, since Robolectric keeps
 * static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected JsSide js;

    @Before
    public void startApp() throws Exception {
        // The UDP search keeps its socket: stop its loop and close it (a JVM socket's disconnect
        // waits for the blocked receive).
        Object search = field(LocalDeviceSearchModule.class, "mInstance").get(null);
        if (search != null) {
            field(LocalDeviceSearchModule.class, "mServerRunning").set(search, false);
            DatagramSocket socket = (DatagramSocket) field(LocalDeviceSearchModule.class, "mUDPSocket").get(search);
            if (socket != null) {
                socket.close();
            }
        }
        for (Class<?> type : new Class<?>[]{HttpReactModule.class, AccountManager.class, LocalDeviceSearchModule.class,
                AppUpdate.class, SystemInfoModule.class, SNJumpToAppModule.class}) {
            field(type, "mInstance").set(null, null);
        }
        field(PermissionSharePreferences.class, "mSharedPreferences").set(null, null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide(null);
    }

    protected static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
