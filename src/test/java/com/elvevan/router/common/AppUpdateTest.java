/*
 * Tests AppUpdate's appCheckUpdate through the JS bridge. It checks when a check shows the
 * UpdateDialog, and what the update, ignore and cancel buttons store or start. It also checks how
 * a saved ignored version or a recent reminder silences later checks, and what a gray check sends.
 * Version answers come from a MockWebServer rule, and the "share" preferences file is read
 * directly to see what AppUpdate saved.
 */
package com.elvevan.router.common;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvevan.router.AppTestBase;
import com.elvevan.router.R;
import com.elvevan.router.net.HttpRequest;
import com.elvevan.router.view.UpdateDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import standin.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdateTest extends AppTestBase {
    @Rule
    public MockWebServer server = new MockWebServer();
    private SharedPreferences prefs;

    @Before
    public void prefs() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE);
    }

    /**
     * Queues one version answer with the given model and version name, runs a check, and pauses
     * 600 ms after the promise resolves before returning its value.
     */
    private Object check(boolean checkIgnore, boolean isGray, int model, String versionName) throws Exception {
        // downloadUrl points back at the mock server, so a click on update downloads from it.
        server.enqueue(new MockResponse().setBody("{\"result\":{\"model\":" + model + ",\"versionName\":\"" + versionName
                + "\",\"downloadUrl\":\"" + server.url("/router.apk") + "\",\"record\":\"修复问题\"}}"));
        Object value = js.call("AppUpdate", "appCheckUpdate", checkIgnore, isGray, server.url("/check").toString()).await(5000).value;
        js.waitFor(() -> false, 600);
        return value;
    }

    @Test
    public void checkShowsTheDialogAndUpdateDownloadsAndInstalls() throws Exception {
        try (AppServer appServer = new AppServer(0, 0)) {
            // AppServer answers the check at its version path; the file it serves for download
            // must start with "Placeholder APK".
            assertEquals(true, js.call("AppUpdate", "appCheckUpdate", false, false,
                    appServer.url() + "/app-api/app/version/check").await(5000).value);
            UpdateDialog dialog = (UpdateDialog) ShadowDialog.getLatestDialog();
            assertEquals("发现新版本 1.1.1", ((TextView) dialog.findViewById(R.id.tv_version)).getText().toString());
            // Showing the dialog records the version as the last one reminded.
            assertEquals("1.1.1", prefs.getString(AppUpdate.PREF_KEY_LASTREMIND_VERSION, null));
            dialog.findViewById(R.id.btn_update).performClick();
            // The dialog closes once the download is done, and then the install activity starts.
            assertTrue(js.waitFor(() -> !dialog.isShowing(), 5000));
            Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is saved in the cache dir as router-update.apk and handed to the installer
            // through the app's FileProvider under the update path.
            assertEquals("content://com.elvevan.router.fileProvider/update/router-update.apk", install.getData().toString());
            assertTrue(new String(Files.readAllBytes(new File(activity.getCacheDir(), "router-update.apk").toPath()))
                    .startsWith("Placeholder APK"));
        }
    }

    @Test
    public void ignoreStoresTheVersionAndCancelOnlyCloses() throws Exception {
        // Model 0 is an ordinary update, so the ignore and cancel buttons are shown.
        check(false, false, 0, "1.1.1");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ignore).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1.1.1", prefs.getString(AppUpdate.PREF_KEY_IGNOREVERSION, null));

        // Cancel on 1.1.2 only closes the dialog, so the ignored version stays 1.1.1.
        check(false, false, 0, "1.1.2");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("1.1.1", prefs.getString(AppUpdate.PREF_KEY_IGNOREVERSION, null));
    }

    @Test
    public void silentCheckSkipsIgnoredOrRecentlyRemindedVersionsButNotForcedOnes() throws Exception {
        // Sets 1.1.1 as ignored and 1.1.2 as reminded one minute ago.
        prefs.edit().putString(AppUpdate.PREF_KEY_IGNOREVERSION, "1.1.1")
                .putString(AppUpdate.PREF_KEY_LASTREMIND_VERSION, "1.1.2")
                .putLong(AppUpdate.PREF_KEY_LASTREMIND_TIME, System.currentTimeMillis() - 60_000).apply();
        // A silent check (checkIgnore true) skips the ignored version.
        assertEquals(false, check(true, false, 0, "1.1.1"));
        // It also skips the version that was reminded recently.
        assertEquals(false, check(true, false, 0, "1.1.2"));
        // 1.1.0 resolves false even without checkIgnore, and none of the three checks showed a
        // dialog.
        assertEquals(false, check(false, false, 0, "1.1.0"));
        assertNull(ShadowDialog.getLatestDialog());

        // Model 2 forces the update: the dialog is shown despite the ignored version, ignore and
        // cancel are hidden, and back does not close it.
        assertEquals(true, check(true, false, 2, "1.1.1"));
        Dialog forced = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.btn_ignore).getVisibility());
        assertEquals(View.GONE, forced.findViewById(R.id.btn_cancel).getVisibility());
        forced.onBackPressed();
        assertTrue(forced.isShowing());
    }

    @Test
    public void aCheckThatCannotRunAnswersFalse() throws Exception {
        // An empty check URL resolves false straight away.
        assertEquals(false, js.call("AppUpdate", "appCheckUpdate", false, false, "").await(1000).value);
        server.enqueue(new MockResponse().setBody("{\"result\":{\"model\":0,\"versionName\":\"1.1.1\"}}"));
        // This first check is not awaited, and the second check that overlaps it resolves false
        // within one second.
        js.call("AppUpdate", "appCheckUpdate", false, false, server.url("/check").toString());
        assertEquals(false, js.call("AppUpdate", "appCheckUpdate", false, false, server.url("/check").toString()).await(1000).value);
    }

    @Test
    public void grayCheckSendsTheTokenAndAFailedDownloadCanBeRetried() throws Exception {
        // A gray check must send the current token in X-Authorization and packageName and
        // versionCode as query parameters, and it saves its reminder under the gray key.
        HttpRequest.setToken("gray-token");
        check(false, true, 0, "1.2.0");
        RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
        assertEquals("gray-token", request.getHeader("X-Authorization"));
        assertEquals("com.elvevan.router", request.getRequestUrl().queryParameter("packageName"));
        assertEquals("3", request.getRequestUrl().queryParameter("versionCode"));
        assertEquals("1.2.0", prefs.getString(AppUpdate.PREF_KEY_LASTREMIND_VERSION_GRAY, null));

        // The download gets a 404, so the button shows the failure text and is enabled again for a
        // retry.
        server.enqueue(new MockResponse().setResponseCode(404));
        Button update = ShadowDialog.getLatestDialog().findViewById(R.id.btn_update);
        update.performClick();
        assertTrue(js.waitFor(update::isEnabled, 5000));
        assertEquals("下载失败，点击重试", update.getText().toString());
    }
}
