package com.weltarex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.weltarex.TestSupport;
import com.weltarex.integrate.SDK_Runtime;

import io.dcloud.common.util.JSUtil;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest {
    private final WlanPlugin plugin = new WlanPlugin();
    private final TestSupport.Page page = new TestSupport.Page();

    @Before
    public void onLoopbackWifi() throws Exception {
        SDK_Runtime activity = Robolectric.buildActivity(SDK_Runtime.class).setup().get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void getWlanDeviceReportsEachAnsweringAddressOnce() throws Exception {
        plugin.getWlanDevice(page, new JSONArray(Arrays.asList("scan")));
        TestSupport.await(() -> page.callbacks.size() >= 254);
        TestSupport.runFor(500);
        assertEquals(254, page.callbacks.size());
        Set<String> ips = new HashSet<String>();
        boolean localhost = false;
        for (Object[] callback : page.callbacks) {
            assertEquals(JSUtil.OK, callback[1]);
            assertEquals(true, callback[3]);
            JSONObject device = new JSONObject((String) callback[2]);
            assertTrue(device.getString("ip").startsWith("127.0.0."));
            assertTrue(ips.add(device.getString("ip")));
            localhost |= device.getString("ip").equals("127.0.0.1") && device.getString("name").equals("localhost");
        }
        assertTrue(localhost);
    }

    @Test
    public void stopScanAnswersOkAndEndsTheScan() throws Exception {
        plugin.getWlanDevice(page, new JSONArray(Arrays.asList("scan")));
        plugin.stopScan(page, new JSONArray(Arrays.asList("stop")));
        int stopped = page.callbacks.size();
        assertEquals("stop", page.callbacks.get(stopped - 1)[0]);
        assertEquals(JSUtil.OK, page.callbacks.get(stopped - 1)[1]);
        TestSupport.runFor(2000);
        assertEquals(stopped, page.callbacks.size());
    }
}
