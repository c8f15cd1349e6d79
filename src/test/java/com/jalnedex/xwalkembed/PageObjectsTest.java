package com.jalnedex.xwalkembed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.weltarex.TestSupport;
import com.weltarex.integrate.SDK_Runtime;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each page object made as the page host makes it, with the launched SDK_Runtime. */
@RunWith(RobolectricTestRunner.class)
public class PageObjectsTest {
    private SDK_Runtime activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(SDK_Runtime.class).setup().get();
    }

    @Test
    public void jsAudioMovesAndClampsTheMusicVolume() {
        JsAudio audio = new JsAudio(activity);
        int max = audio.getMaxVolume();
        assertEquals(((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC), max);
        assertEquals(3, audio.setVolume(3));
        assertEquals(0.5f, audio.setVolumeRatio(0.5f), 1f / max);
        assertEquals(Math.round(max * 0.5f), audio.getVolume());
        audio.setVolume(max);
        audio.addVolume();
        assertEquals(max, audio.getVolume());
        assertEquals(1f, audio.getVolumeRatio(), 0);
        audio.setVolume(0);
        audio.lessVolume();
        assertEquals(0, audio.getVolume());
        audio.addVolume();
        assertEquals(Math.round(max * 0.1f), audio.getVolume());
        audio.incrVolume();
        assertEquals(Math.round(max * 0.1f) + 1, audio.getVolume());
        audio.decrVolume();
        assertEquals(Math.round(max * 0.1f), audio.getVolume());
    }

    @Test
    public void jsScreenBrightnessSetsModeValueAndWindow() throws Exception {
        JsScreenBrightness brightness = new JsScreenBrightness(activity);
        brightness.startAutoBrightness();
        assertTrue(brightness.isAutoBrightness());
        assertEquals(255, brightness.setBrightness(300));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(brightness.isAutoBrightness());
        assertEquals(255, Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0);
        brightness.addAutoBrightness();
        assertEquals(255, brightness.getBrightness());
        brightness.setBrightnessRatio(0.05f);
        brightness.lessAutoBrightness();
        assertEquals(0, brightness.getBrightness());
        assertEquals(0f, brightness.getBrightnessRatio(), 0);
        brightness.addAutoBrightness();
        assertEquals(26, brightness.getBrightness());
        brightness.startAutoBrightness();
        brightness.stopAutoBrightness();
        assertFalse(brightness.isAutoBrightness());
    }

    @Test
    public void jsPageParamsKeepsThePageBundle() throws Exception {
        assertNull(new JsPageParams(null).get("a"));
        Bundle bundle = new Bundle();
        bundle.putString("from", "home");
        JsPageParams params = new JsPageParams(bundle);
        params.put("id", "7");
        assertEquals("7", params.get("id"));
        JSONObject all = new JSONObject(params.getAll());
        assertEquals("home", all.getString("from"));
        assertEquals("7", all.getString("id"));
        params.updateBundle(new Bundle());
        assertNull(params.get("id"));
        assertEquals("{}", params.getAll());
    }

    @Test
    public void jsPreferenceSavesAndReads() {
        JsPreference preference = new JsPreference();
        preference.saveValue("volume", "8");
        assertEquals("8", preference.getValue("volume", "0"));
        assertEquals("none", preference.getValue("unknown", "none"));
    }

    @Test
    public void jsUtilsClosesWithResultAndSendsEvents() {
        JsUtils utils = new JsUtils(activity);
        utils.onKVEvent("play", "not json");
        boolean sent = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
            sent |= item.msg.startsWith("event play");
        }
        assertTrue(sent);
        utils.closeForResult();
        assertTrue(activity.isFinishing());
        assertEquals(100, shadowOf(activity).getResultCode());
    }

    @Test
    public void jsWlanProxyServesAndKeepsTheOrigin() throws Exception {
        Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
        List<String> requests = new CopyOnWriteArrayList<String>();
        byte[] video = TestSupport.bytes(30000);
        bodies.put("/v.mp4", video);
        HttpServer origin = TestSupport.serve(bodies, requests);
        String proxyUrl = new JsWlan(new Handler(Looper.getMainLooper()), activity).getProxyUrl(TestSupport.url(origin, "/v.mp4"));
        assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:"));
        assertEquals(video.length, TestSupport.get(proxyUrl).length);
        origin.stop(0);
        assertArrayEquals(video, TestSupport.get(proxyUrl));
        assertEquals(1, requests.size());
    }
}
