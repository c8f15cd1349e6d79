package com.weltarex.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalnedex.xwalkembed.JsWlan;
import com.weltarex.TestSupport;
import com.weltarex.integrate.SDK_Runtime;
import com.weltarex.service.SmbPlayFileService;
import com.weltarex.util.SmbFileUtil;

import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Against the Samba server that .ci/samba.sh starts on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmbTest {
    private static final String FOLDER = "smb://127.0.0.1/share/videos/";
    private static final File CLIP = new File("/tmp/weltarex-smb/share/videos/clip.mp4");
    private SDK_Runtime activity;
    private ServiceController<SmbPlayFileService> service;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SDK_Runtime.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(SmbPlayFileService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SmbPlayFileService.class, started).create();
    }

    @After
    public void stop() {
        service.destroy();
    }

    private String videoUrl() {
        return "http://" + SmbFileUtil.ip + ":" + SmbFileUtil.port + "/smb=smbtest:smbpass@127.0.0.1%2Fshare%2Fvideos%2Fclip.mp4";
    }

    @Test
    public void getFilesListsFoldersAndVideos() throws Exception {
        TestSupport.Page page = new TestSupport.Page();
        new WlanPlugin().getFiles(page, new JSONArray(Arrays.asList("cb", "127.0.0.1", "smbtest", "smbpass", FOLDER)));
        Object[] callback = page.await(1);
        assertEquals(JSUtil.OK, callback[1]);
        JSONArray list = new JSONArray((String) callback[2]);
        assertEquals(2, list.length());
        JSONObject clip = list.getJSONObject(0).getString("name").equals("clip.mp4") ? list.getJSONObject(0) : list.getJSONObject(1);
        JSONObject sub = clip == list.getJSONObject(0) ? list.getJSONObject(1) : list.getJSONObject(0);
        assertEquals(videoUrl(), clip.getString("videoUrl"));
        assertEquals("sub", sub.getString("name"));
        assertFalse(sub.has("videoUrl"));

        new WlanPlugin().getFiles(page, new JSONArray(Arrays.asList("cb", "127.0.0.1", "smbtest", "wrong", FOLDER)));
        callback = page.await(2);
        assertEquals(JSUtil.ERROR, callback[1]);
        assertEquals("用户名和密码错误", callback[2]);
    }

    @Test
    public void jsWlanPutsTheListOnItsHandler() throws Exception {
        final Message[] received = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received[0] = Message.obtain(msg);
            }
        };
        new JsWlan(handler, activity).getFiles("127.0.0.1", "smbtest", "smbpass", FOLDER);
        TestSupport.await(() -> received[0] != null);
        assertEquals(1, received[0].what);
        assertEquals(2, ((JSONArray) received[0].obj).length());

        received[0] = null;
        new JsWlan(handler, activity).getFiles("127.0.0.1", "smbtest", "wrong", FOLDER);
        TestSupport.await(() -> received[0] != null);
        assertEquals(-1, received[0].what);
        assertEquals("用户名和密码错误", received[0].obj);
    }

    @Test
    public void serviceStreamsTheVideo() throws Exception {
        byte[] clip = Files.readAllBytes(CLIP.toPath());
        HttpURLConnection connection = (HttpURLConnection) new URL(videoUrl()).openConnection();
        assertEquals(200, connection.getResponseCode());
        assertEquals("video/mp4", connection.getContentType());
        assertArrayEquals(clip, TestSupport.read(connection.getInputStream()));

        connection = (HttpURLConnection) new URL(videoUrl()).openConnection();
        connection.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, connection.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, clip.length), TestSupport.read(connection.getInputStream()));

        connection = (HttpURLConnection) new URL(videoUrl().replace("clip.mp4", "missing.mp4")).openConnection();
        assertEquals(404, connection.getResponseCode());
        connection = (HttpURLConnection) new URL("http://" + SmbFileUtil.ip + ":" + SmbFileUtil.port + "/video.mp4").openConnection();
        assertEquals(400, connection.getResponseCode());

        service.destroy();
        TestSupport.await(() -> {
            try {
                new Socket(SmbFileUtil.ip, SmbFileUtil.port).close();
                return false;
            } catch (ConnectException stopped) {
                return true;
            }
        });
    }

    @Test
    public void getScaleAnswersWidthOverHeight() throws Exception {
        String url = "http://127.0.0.1/video.mp4";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "960");
        TestSupport.Page page = new TestSupport.Page();
        new WlanPlugin().getScale(page, new JSONArray(Arrays.asList("cb", url)));
        JSONObject answer = new JSONObject((String) page.await(1)[2]);
        assertEquals(url, answer.getString("url"));
        assertEquals(2.0, answer.getDouble("scale"), 0.001);

        new WlanPlugin().getScale(page, new JSONArray(Arrays.asList("cb", "http://127.0.0.1/unknown.mp4")));
        assertEquals(JSUtil.ERROR, page.await(2)[1]);
    }
}
