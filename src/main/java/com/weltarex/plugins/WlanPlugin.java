/*
 * Exposes WLAN device discovery and SMB file queries to JavaScript; each method reads the JS
 * callback ID from index 0 of its argument array. getWlanDevice starts a scan that stopScan can
 * later stop, reporting each new device separately, while getFiles and getScale use a fresh
 * SmbManager per call.
 */
package com.weltarex.plugins;

import android.util.Log;

import com.weltarex.integrate.VrApplication;
import com.weltarex.wifi.core.SmbManager;
import com.weltarex.wifi.core.devicescan.DeviceScanManager;
import com.weltarex.wifi.core.devicescan.DeviceScanResult;
import com.weltarex.wifi.core.devicescan.IP_MAC;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WlanPlugin extends StandardFeature {
	private static final int WLAN_SCAN = 1;

	/**
	 * Devices already reported in the current scan, shared with the scan callback.
	 */
	private List mDeviceList = new ArrayList();

	public void getWlanDevice(final IWebview pWebview, JSONArray array) {
		final String callBackID = array.optString(0);
		// Clearing here means a device seen in an earlier scan is reported again.
		mDeviceList.clear();
		if (manager == null){
			manager = new DeviceScanManager();
		}
		manager.startScan(VrApplication.getInstance().getApplicationContext(), new DeviceScanResult() {
			@Override
			public void deviceScanResult(IP_MAC ip_mac) {
				// Duplicates are detected through IP_MAC's equals.
				if (!mDeviceList.contains(ip_mac)) {
					try {
						mDeviceList.add(ip_mac);
						Log.i("cyc", ip_mac.toString());
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("ip",ip_mac.getmIp());
						jsonObject.put("name", ip_mac.getmDeviceName());
						jsonObject.put("manufacture", ip_mac.getmManufacture());

						// The last argument is true, unlike the one-shot calls below, so this JS
						// callback can fire once per device.
						JSUtil.execCallback(pWebview, callBackID, jsonObject,
								JSUtil.OK, true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void getFiles(final IWebview pWebview, JSONArray array){
		SmbManager smbManager = new SmbManager();
		final String callBackID = array.optString(0);
		// The whole argument array, callback ID included, goes to SmbManager.
		smbManager.getFiles(array);
		smbManager.setInfoInterface(new SmbManager.FileInfoInterface() {

			@Override
			public void onResult(JSONArray array) {
				try {
					JSUtil.execCallback(pWebview, callBackID, array, JSUtil.OK,
							false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(String error) {
				JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR,
						false);
			}
		});
	}
	
	public void getScale(final IWebview pWebview, JSONArray array){
		final String callBackID = array.optString(0);
		String url = array.optString(1);
		SmbManager smbManager = new SmbManager();
		smbManager.getScale(url);
		smbManager.setScanInfoInterface(new SmbManager.ScanInfoInterface() {
		
			@Override
			public void onResult(JSONObject obj) {
				JSUtil.execCallback(pWebview, callBackID, obj, JSUtil.OK,
               false);
			}
			
			@Override
			public void onFail(String error) {
				JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR,
						false);
			}
		});
	}

	// Calling js stop scan wlan
	public void stopScan(IWebview pWebview, JSONArray array) {
		String callBackID = array.optString(0);
		if (manager != null)
			manager.stopScan();
		// Replies with an empty success string whether or not a scan was running.
		JSUtil.execCallback(pWebview, callBackID, "", JSUtil.OK, false);
	}
	
	/**
	 * Created on the first getWlanDevice call and kept, so stopScan reaches the running scan.
	 */
	private DeviceScanManager manager;

}
