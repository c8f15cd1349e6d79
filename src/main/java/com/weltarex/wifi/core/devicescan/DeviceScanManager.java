/*
 * startScan stops any earlier scan, loads the manufacturer table once, takes the first three bytes
 * of the Wi-Fi address as a prefix and queues one probe for each host 1 to 254 on a pool of eight
 * threads. Each probe pings with a short timeout, looks the address up in the kernel ARP table for
 * a MAC, matches its first three bytes against the table and posts an IP_MAC to the main thread.
 * stopScan shuts the pool down, and both the probe and the posted runnable check isShutdown, so
 * results of a stopped scan are dropped. startScan and stopScan share the executor field and
 * synchronize on the instance.
 */
package com.weltarex.wifi.core.devicescan;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weltarex.integrate.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网设备扫描: probes each address of the /24 subnet of this phone's Wi-Fi IPv4 address and
 * reports, on the main thread, each one that answers.
 */
public class DeviceScanManager {
    private static final String TAG = "DeviceScanManager";
    private static final int THREAD_COUNT = 8;
    /**
     * With every host silent, 254 probes over 8 threads take 32 rounds of 300 ms, about 9.6 s,
     * plus lookup time.
     */
    private static final int TIMEOUT_MS = 300;
    /** OUI (first three bytes of a MAC, upper case) to manufacturer, read once from R.raw.manufacture. */
    private static Map<String, String> manufactures;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public synchronized void startScan(Context context, final DeviceScanResult result) {
        stopScan();
        final Map<String, String> ouis = loadManufactures(context);
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        // getIpAddress holds the first byte of the address in its lowest byte.
        final String prefix = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + ".";
        final ExecutorService pool = Executors.newFixedThreadPool(THREAD_COUNT);
        executor = pool;
        // Hosts 1 through 254 skip the .0 and .255 ends of the /24; the phone's own address is
        // among them.
        for (int i = 1; i < 255; i++) {
            final String address = prefix + i;
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        InetAddress inetAddress = InetAddress.getByName(address);
                        // Checked after the blocking probe, since stopScan may have run while it
                        // waited.
                        if (!inetAddress.isReachable(TIMEOUT_MS) || pool.isShutdown()) {
                            return;
                        }
                        String mac = getMac(address);
                        // An ARP entry of ab:cd:ef:01:02:03 gives the key AB:CD:EF; an empty MAC
                        // gives an empty key and no manufacturer.
                        String oui = mac.length() >= 8 ? mac.substring(0, 8).toUpperCase(Locale.ROOT) : "";
                        String manufacture = ouis.containsKey(oui) ? ouis.get(oui) : "";
                        final IP_MAC device = new IP_MAC(address, mac, inetAddress.getHostName(), manufacture);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the main thread, because a result posted before
                                // stopScan can still run after it.
                                if (!pool.isShutdown()) {
                                    result.deviceScanResult(device);
                                }
                            }
                        });
                    } catch (IOException e) {
                        Log.w(TAG, address + " " + e);
                    }
                }
            });
        }
    }

    public synchronized void stopScan() {
        if (executor != null) {
            // shutdownNow drops queued probes and interrupts running ones; nulling the field makes
            // a second call do nothing.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** The MAC that the ARP table holds for the address, or "" when it holds none. */
    private static String getMac(String address) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+");
                    // Each row reads IP, hardware type, flags, MAC; the header row never matches
                    // an address, and incomplete entries with an all-zero MAC are skipped.
                    if (fields.length > 3 && fields[0].equals(address) && !fields[3].equals("00:00:00:00:00:00")) {
                        return fields[3];
                    }
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "ARP table unreadable: " + e);
        }
        return "";
    }

    private static synchronized Map<String, String> loadManufactures(Context context) {
        // Loaded once per process under the class lock; if reading fails partway, what was read
        // stays cached and is not read again.
        if (manufactures == null) {
            manufactures = new HashMap<String, String>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.getResources().openRawResource(R.raw.manufacture), "UTF-8"));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines look like "ab:cd:ef Maker Name"; the key is upper-cased to match
                        // the OUI taken in startScan, and a line with no space or a leading space
                        // is skipped.
                        int space = line.indexOf(' ');
                        if (space > 0) {
                            manufactures.put(line.substring(0, space).toUpperCase(Locale.ROOT), line.substring(space + 1).trim());
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "manufacture list unreadable: " + e);
            }
        }
        return manufactures;
    }
}
