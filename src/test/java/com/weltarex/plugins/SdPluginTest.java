package com.weltarex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.FileObserver;

import com.weltarex.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class SdPluginTest {
    private File root;
    private File pano;
    private File normal;

    @Before
    public void videosOnStorage() throws Exception {
        root = Environment.getExternalStorageDirectory();
        pano = video(new File(root, "Movies/pano.mp4"), 3840, 1920, 1000);
        normal = video(new File(root, "Movies/trips/normal.mp4"), 1920, 1080, 3000);
        Files.write(new File(root, "Movies/notes.txt").toPath(), new byte[10]);
        video(new File(root, "Movies/.hidden.mp4"), 1920, 1080, 10);
    }

    private static File video(File file, int width, int height, int size) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + width);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + height);
        return file;
    }

    private static JSONObject byName(JSONArray array, String name) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString("name").equals(name)) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(name + " not in " + array);
    }

    @Test
    public void scanSdAnswersVideosAndTheirFolders() throws Exception {
        TestSupport.Page page = new TestSupport.Page();
        new SdPlugin().scanSd(page, new JSONArray(Arrays.asList("all")));
        JSONObject answer = new JSONObject((String) page.await(1)[2]);
        JSONArray children = answer.getJSONArray("children");
        assertEquals(2, children.length());
        JSONObject panoJson = byName(children, "pano.mp4");
        assertEquals("/sdcard/Movies/pano.mp4", panoJson.getString("url"));
        assertEquals(1000, panoJson.getDouble("filesize"), 0);
        assertEquals(2.0, panoJson.getDouble("scale"), 0);
        assertEquals("1", panoJson.getString("isPano"));
        JSONObject normalJson = byName(children, "normal.mp4");
        assertEquals(3000, normalJson.getDouble("filesize"), 0);
        assertEquals(1.77, normalJson.getDouble("scale"), 0);
        assertEquals("1", normalJson.getString("isVideo"));
        assertEquals("0", normalJson.getString("isPano"));
        JSONArray parents = answer.getJSONArray("parent");
        assertEquals(2, parents.length());
        assertEquals("/sdcard/Movies", byName(parents, "Movies").getString("url"));
        assertEquals(1, byName(parents, "Movies").getInt("children_size"));
        assertEquals(1, byName(parents, "trips").getInt("children_size"));

        new SdPlugin().scanSd(page, new JSONArray(Arrays.asList("trips", "/sdcard/Movies/trips")));
        answer = new JSONObject((String) page.await(2)[2]);
        assertEquals(1, answer.getJSONArray("children").length());
        assertEquals("/sdcard/Movies/trips/normal.mp4", answer.getJSONArray("children").getJSONObject(0).getString("url"));
        assertEquals(1, answer.getJSONArray("parent").length());
    }

    @Test
    public void scanSdCalledAgainAnswersOnceWithTheLatestScan() throws Exception {
        TestSupport.Page page = new TestSupport.Page();
        SdPlugin plugin = new SdPlugin();
        plugin.scanSd(page, new JSONArray(Arrays.asList("first")));
        plugin.scanSd(page, new JSONArray(Arrays.asList("second")));
        JSONObject answer = new JSONObject((String) page.await(1)[2]);
        assertEquals("second", page.callbacks.get(0)[0]);
        assertEquals(2, answer.getJSONArray("children").length());
        assertEquals(2, answer.getJSONArray("parent").length());
        TestSupport.runFor(2500);
        assertEquals(1, page.callbacks.size());
    }

    @Test
    public void listenerSdReportsFilesCreatedAtTheRoot() throws Exception {
        TestSupport.Page page = new TestSupport.Page();
        new SdPlugin().listenerSd(page, new JSONArray(Arrays.asList("watch")));
        TestSupport.runFor(500);
        Files.write(new File(root, "new.mp4").toPath(), new byte[1]);
        JSONObject event = new JSONObject((String) page.await(1)[2]);
        assertEquals(FileObserver.CREATE, event.getInt("type"));
        assertEquals("new.mp4", event.getString("path"));
    }

    @Test
    public void getThubmnailMakesAndKeepsTheThumbnail() throws Exception {
        File clip = video(new File(root, "Movies/clip.mp4"), 320, 180, 100);
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        // ThumbnailUtils takes the frame at half the duration, in microseconds.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 5000000L, Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
        TestSupport.Page page = new TestSupport.Page();
        VideoPlugin plugin = new VideoPlugin();
        plugin.getThubmnail(page, new JSONArray(Arrays.asList("thumb", clip.getPath(), "160", "90")));
        JSONObject answer = new JSONObject((String) page.await(1)[2]);
        String thumbnail = answer.getString("thumbnail");
        assertTrue(thumbnail, thumbnail.startsWith("/sdcard/data/com.weltarex/thumbnails/"));
        assertEquals("/sdcard/Movies/clip.mp4", answer.getString("videoPath"));
        File file = new File(root, thumbnail.substring("/sdcard".length()));
        assertTrue(file.length() > 0);

        plugin.getThubmnail(page, new JSONArray(Arrays.asList("thumb", clip.getPath(), "96", "96")));
        assertEquals(thumbnail, new JSONObject((String) page.await(2)[2]).getString("thumbnail"));
    }
}
