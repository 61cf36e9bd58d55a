/*
 * Checks PermissionManager's JS methods on a Robolectric activity. checkPermission answers 1 when
 * granted and 2 when denied. requestPermission first shows a popup explaining the permission, then
 * maps the system's answer to 1, 2 or 3. An answer of 3 means the system will no longer ask, and
 * when requested a dialog leads to the app's settings page.
 */
package com.elvevan.router.common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.elvevan.router.AppTestBase;
import com.elvevan.router.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import standin.JsSide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class PermissionManagerTest extends AppTestBase {

    /** Answers the system's permission request as the system does. */
    private void answer(String permission, int... grantResults) throws Exception {
        // The last system request must be for this permission before an answer is dispatched.
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // dispatchRequestPermissionsResult is a non-public Activity method that takes the result
        // intent. Calling it by reflection delivers the answer through the activity's usual
        // callback path.
        Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
        dispatch.setAccessible(true);
        // An interrupted request answers with no permission and no result.
        String[] names = grantResults.length == 0 ? new String[0] : new String[]{permission};
        // The request code is 0, and an empty grantResults array also sends an empty names array.
        dispatch.invoke(activity, 0, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults));
    }

    private JsSide.Call request(String permission, boolean toSettingDialog, int grantResult) throws Exception {
        JsSide.Call call = js.call("PermissionManager", "requestPermission", permission, toSettingDialog);
        // Exactly one grant result is passed, so the request is answered at once.
        answer(permission, grantResult);
        return call.await(1000);
    }

    @Test
    public void checkPermissionAnswersGrantedOrDenied() throws Exception {
        // Only CAMERA is granted on the application, so RECORD_AUDIO stays denied.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(1, js.call("PermissionManager", "checkPermission", Manifest.permission.CAMERA).await(1000).value);
        assertEquals(2, js.call("PermissionManager", "checkPermission", Manifest.permission.RECORD_AUDIO).await(1000).value);
    }

    @Test
    public void requestPermissionExplainsAndAnswersTheSystemsResult() throws Exception {
        JsSide.Call call = js.call("PermissionManager", "requestPermission", Manifest.permission.CAMERA, false);
        // The explanation popup names the permission in Chinese.
        TextView title = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.title);
        assertEquals("相机", title.getText().toString());
        answer(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, call.await(1000).value);

        JsSide.Call interrupted = js.call("PermissionManager", "requestPermission", Manifest.permission.RECORD_AUDIO, false);
        // No results counts as an interrupted request, which answers 2.
        answer(Manifest.permission.RECORD_AUDIO);
        assertEquals(2, interrupted.await(1000).value);
    }

    @Test
    public void deniedAnswersTwoOrNeverAskAgainWithTheSettingsDialog() throws Exception {
        // When a rationale can be shown, a denial answers 2.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals(2, request(Manifest.permission.CAMERA, true, PackageManager.PERMISSION_DENIED).value);

        // RECORD_AUDIO has no rationale, so denying it answers 3, and because toSettingDialog is
        // true the settings dialog appears.
        assertEquals(3, request(Manifest.permission.RECORD_AUDIO, true, PackageManager.PERMISSION_DENIED).value);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("麦克风权限申请", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        dialog.findViewById(R.id.to_setting).performClick();
        assertFalse(dialog.isShowing());
        // The click opens the details settings page for this package.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.elvevan.router", settings.getData().toString());

        // The stored denial without a rationale is "never ask again": no system request this time.
        assertEquals(3, js.call("PermissionManager", "requestPermission", Manifest.permission.RECORD_AUDIO, false).await(1000).value);
    }
}
