/*
 * Checks what app start leaves behind. AppContext must hold MainApplication as both the
 * application and the React application, and ThreadLocalManager must hold the launched activity.
 * The decor view must carry the full-screen layout flag, and a ReactRootView for "RouterProject"
 * must run on the non-Fabric renderer with each named native module registered. A second test
 * builds MyRecyclerView through the React instance manager and checks that it lays out vertically.
 */
package com.elvevan.router;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvevan.router.common.ThreadLocalManager;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void startFillsAppContextAndShowsTheRootViewWithEveryModule() {
        assertTrue(AppContext.getApplication() instanceof MainApplication);
        assertSame(AppContext.getApplication(), AppContext.getReactApplication());
        assertSame(activity, ThreadLocalManager.tl.get());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        // The React root view is the first child of the activity's content frame.
        ReactRootView root = (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("RouterProject", root.getJSModuleName());
        assertFalse(root.isFabric());
        for (String name : new String[]{"RequestManager", "AccountManager", "ToastUtil", "PermissionManager",
                "SNSearchLocalRouter", "AppUpdate", "SNSystemInfo", "SNJumpToApp"}) {
            // Each module must answer getName with the same name that JS uses to look it up.
            assertEquals(name, js.context().getNativeModule(name).getName());
        }
    }

    @Test
    public void myRecyclerViewIsAVerticalList() {
        ReactInstanceManager manager = AppContext.getReactApplication().getReactNativeHost().getReactInstanceManager();
        View view = manager.createViewManager("MyRecyclerView")
                .createView(new ThemedReactContext((ReactApplicationContext) js.context(), activity));
        LinearLayoutManager layout = (LinearLayoutManager) ((RecyclerView) view).getLayoutManager();
        assertEquals(LinearLayoutManager.VERTICAL, layout.getOrientation());
    }
}
