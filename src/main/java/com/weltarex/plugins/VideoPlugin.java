/*
 * Turns a JS request into a video thumbnail: getThubmnail passes the path and size to
 * VideoThumbnailUtils and, when its listener fires, returns the thumbnail and video paths to the
 * JS callback in "/sdcard" form.
 */
package com.weltarex.plugins;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频缩略图生成插件
 */
public class VideoPlugin extends StandardFeature {

	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
	}

	/**
	 * 获取视频缩略图
	 *
	 * @param pWebview
	 * @param array
	 */
	public void getThubmnail(final IWebview pWebview, final JSONArray array) {
		// Arguments are callback id, video path, width and height; width and height go through
		// Integer.parseInt, so a missing or non-numeric value throws here before any callback is
		// made.
		final String callbackID = array.optString(0);
		String url = array.optString(1);
		String width = array.optString(2);
		String height = array.optString(3);
		VideoThumbnailUtils.createThubmnail(url, Integer.parseInt(width), Integer.parseInt(height), new VideoThumbnailUtils.ThumbnailListener() {
            @Override
            public void onThumbnailLoadCompleted(String url, String thumbnail) {

                JSONObject jsonObj = new JSONObject();
                int status = JSUtil.OK;
                try {

                    File dataDirectory = Environment.getExternalStorageDirectory();
                    String path = dataDirectory.getPath();
                    // Both paths swap the real storage root for "/sdcard", the form JS uses
                    // elsewhere: "<root>/DCIM/a.mp4" becomes "/sdcard/DCIM/a.mp4".
                    String mui_path = url.replace(path, "/sdcard");
                    jsonObj.put("thumbnail", thumbnail.replace(path, "/sdcard"));
                    jsonObj.put("videoPath", mui_path);
                    Log.d("VideoPlugin",jsonObj.toString());
                } catch (Exception e) {
                    Log.e("VideoPlugin", "创建缩略图失败", e);
                    status = JSUtil.ERROR;
                }

                // Runs even after an exception, in which case JS gets a partly filled or empty
                // object marked ERROR, as when no thumbnail could be made.
                JSUtil.execCallback(pWebview, callbackID, jsonObj, status, false);
            }
        });
	}
}
