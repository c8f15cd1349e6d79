package com.weltarex.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltarex.TestSupport;
import com.weltarex.integrate.R;
import com.weltarex.integrate.SDK_Runtime;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final byte[] apk = TestSupport.bytes(20000);
    private HttpServer server;
    private ActivityController<SDK_Runtime> controller;
    private SDK_Runtime activity;
    private SharedPreferences prefs;
    private AppUpdatePlugin plugin;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.serve(bodies, requests);
        bodies.put("/app.apk", apk);
        controller = Robolectric.buildActivity(SDK_Runtime.class).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        plugin = new AppUpdatePlugin();
        Field updateURL = AppUpdatePlugin.class.getDeclaredField("updateURL");
        updateURL.setAccessible(true);
        updateURL.set(plugin, TestSupport.url(server, "/latest"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void check(int remoteCode) throws Exception {
        bodies.put("/latest", ("{\"result_code\":\"0\",\"data\":{\"version_code\":\"" + remoteCode + "\",\"download_url\":\""
                + TestSupport.url(server, "/app.apk") + "\",\"soft_desc\":\"fixes\"}}").getBytes("UTF-8"));
        final int before = requests.size();
        plugin.onStart(activity, null, null);
        TestSupport.await(() -> requests.size() > before);
        TestSupport.runFor(300);
    }

    private DialogFragment dialog() {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag("versionDialog");
    }

    private String hasNewVersion() {
        return plugin.hasNewVersion(null, new JSONArray());
    }

    @Test
    public void onStartRemembersANewerBuildAndShowsTheDialogOnce() throws Exception {
        check(5);
        assertTrue(requests.get(0).contains("wsid=appsoft.version.latest"));
        assertTrue(prefs.getBoolean("version_HasNewVersion", false));
        assertEquals(5, prefs.getInt("version_LatestCode", 0));
        assertEquals(TestSupport.url(server, "/app.apk"), prefs.getString("version_DownloadURL", null));
        assertTrue(dialog().getDialog().isShowing());
        assertEquals("\"y\"", hasNewVersion());
        dialog().dismiss();

        check(5);
        assertNull(dialog());

        check(1);
        assertFalse(prefs.getBoolean("version_HasNewVersion", true));
        assertEquals("\"n\"", hasNewVersion());
    }

    @Test
    public void noCheckWithoutAResumedActivity() throws Exception {
        controller.pause();
        plugin.onStart(activity, null, null);
        TestSupport.runFor(300);
        assertTrue(requests.isEmpty());
    }

    @Test
    public void openVersionUpdateDialogSpeaksThePageLanguageAndOkInstalls() throws Exception {
        check(5);
        dialog().dismiss();
        assertEquals("\"success\"", plugin.openVersionUpdateDialog(null, new JSONArray(Arrays.asList("en"))));
        assertEquals("en", prefs.getString("version_textLanguage", null));
        Dialog update = dialog().getDialog();
        assertEquals("New version", ((TextView) update.findViewById(R.id.version_title_text_view)).getText().toString());

        update.findViewById(R.id.version_dialog_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.version_progress)).getProgress());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.version_progress_percent)).getText().toString());
        assertFalse(progress.isShowing());
        assertFalse(update.isShowing());
    }

    @Test
    public void cancelClosesTheChineseDialog() throws Exception {
        check(5);
        Dialog update = dialog().getDialog();
        assertEquals("发现新版本", ((TextView) update.findViewById(R.id.version_title_text_view)).getText().toString());
        update.findViewById(R.id.version_dialog_cancel).performClick();
        assertFalse(update.isShowing());
        assertNull(dialog());
    }
}
