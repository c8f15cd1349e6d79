/*
 * Produces video thumbnails and metadata for the plugin layer. createThubmnail starts a background
 * task that derives a cache key from the video path and looks for a JPEG at the matching file
 * under external storage. If there is none, it builds a bitmap with getVideoThumbnail and writes
 * it with saveBitmapToFile. The task then reports the saved path, or null, to the listener.
 * getVideoThumb and getMediaMetadata read the video directly through a MediaMetadataRetriever, and
 * each releases it in a finally block.
 */
package com.weltarex.plugins;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import io.dcloud.common.util.Md5Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

class VideoThumbnailUtils {
	
	private static final String TAG = "Thumbnail";

	/**
	 * Receives the outcome from AsyncTask.onPostExecute; thumbnailPath is null when no thumbnail
	 * could be found, made or saved.
	 */
	public interface ThumbnailListener {

		public void onThumbnailLoadCompleted(String url, String thumbnailPath);
	}
	
	/**
	 * Returns at once; the task runs on the shared thread pool, so several thumbnails can be built
	 * in parallel rather than queued on the serial executor.
	 */
	public static void createThubmnail(String url, int width, int height, ThumbnailListener thumbnailListener) {
		ThumbnailLoadTask task = new ThumbnailLoadTask(url, width, height, thumbnailListener);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public static Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		// A 96 by 96 request switches to MICRO_KIND, which also skips the resize below, so the
		// caller gets the bitmap at the size the platform makes for that kind.
		if(width == 96 && height == 96) {
			kind = MediaStore.Images.Thumbnails.MICRO_KIND;
		}
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		if (kind != MediaStore.Images.Thumbnails.MICRO_KIND) {
			// Scales and center-crops to exactly width by height; the recycle flag frees the
			// full-size frame, leaving only the returned bitmap live.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}
	
	public static Bitmap getVideoThumb(String path) {
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		try {
			media.setDataSource(path);
			// With no time given, the retriever picks a representative frame; the result can be
			// null, and release still runs through finally.
			return media.getFrameAtTime();
		} finally {
			release(media);
		}
	}
	
	public static boolean saveBitmapToFile(Bitmap bitmap, File file) {
		// Creates missing parent directories and removes any old file, so the write starts from an
		// empty file.
		File dir = file.getParentFile();
		if (dir.exists() == false) {
			dir.mkdirs();
		}
		if (file.exists()) {
			file.delete();
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			// Writes JPEG at quality 100; an exception from opening, writing or closing makes the
			// method return false.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e) {
			return false;
		} finally {
			try {
				fOut.close();
			} catch (Exception e) {
				// ignore
			}
		}
		return true;
	}
	
	private static File getThumbnailFile(String thumbKey) {
		// Builds <external storage>/data/com.weltarex/thumbnails/<key>.jpg; the directory itself
		// is created later by saveBitmapToFile.
		File file = new File(Environment.getExternalStorageDirectory() + "/data/com.weltarex/thumbnails/" + thumbKey
				+ ".jpg");
		return file;
	}
	
	private static String getThumbnailKey(String filePath) {
		// Example: "/sdcard/v/a.mp4" gives key "a.mp4"; with no slash lastIndexOf returns -1 and
		// the whole string is used. The result joins the hashes of the full path and of that name
		// with an underscore, so width and height play no part in the key.
		int index = filePath.lastIndexOf("/");
		String key = filePath.substring(index + 1, filePath.length());
		return Md5Utils.md5(filePath) + "_" + Md5Utils.md5(key);
	}
	
	private static void recycleBitmap(Bitmap bitmap) {
		// Null is accepted so callers need no check; an exception from recycle is swallowed.
		if (bitmap != null) {
			try {
				bitmap.recycle();
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Holds one request's parameters, runs the lookup-or-create step off the main thread, then
	 * hands the outcome to the listener.
	 */
	private static class ThumbnailLoadTask extends AsyncTask<Void, Void, String> {

		private String url;

		private int width;

		private int height;

		private ThumbnailListener thumbnailListener;

		public ThumbnailLoadTask(String url, int width, int height, ThumbnailListener thumbnailListener) {
			this.url = url;
			this.width = width;
			this.height = height;
			this.thumbnailListener = thumbnailListener;
		}

		@Override
		protected String doInBackground(Void... params) {
			String thumbnailPath = null;
			try {
				String thumbnailKey = getThumbnailKey(url);
				File thumbnailFile = getThumbnailFile(thumbnailKey);
				// A file already at the key path is reused as is, whatever width and height this
				// call asks for.
				if (thumbnailFile.exists()) {
					thumbnailPath = thumbnailFile.getAbsolutePath();
				} else {
					Bitmap bitmap = getVideoThumbnail(url, width, height,
							MediaStore.Images.Thumbnails.MINI_KIND);
					if (bitmap == null) {
						Log.w(TAG, "创建缩略图失败");
					} else {
						boolean status = saveBitmapToFile(bitmap, thumbnailFile);
						if (status == false) {
							Log.w(TAG, "保存缩略图失败");
						} else {
							// The bitmap is recycled only after a successful save; the caller
							// receives the file path, not the bitmap.
							recycleBitmap(bitmap);
							Log.d(TAG, "创建缩略图：" + thumbnailKey);
							thumbnailPath = thumbnailFile.getAbsolutePath();
						}
					}
				}
			} catch (Exception e) {
				// Any exception leaves thumbnailPath null, so the listener is still called, with
				// null, instead of the task failing.
				Log.e(TAG, "创建缩略图异常", e);
			}
			return thumbnailPath;
		}

		@Override
		protected void onPostExecute(String thumbnail) {
			super.onPostExecute(thumbnail);
			// Runs on the main thread; the original url is passed back so the listener can match
			// the result to its request.
			thumbnailListener.onThumbnailLoadCompleted(url, thumbnail);
		}
	};
	
	/**
	 * Each value is stored as the string the retriever returns, e.g. duration in milliseconds as
	 * "12000" rather than a number. Any failure, such as an unreadable source, yields null instead
	 * of a partial object.
	 */
	static JSONObject getMediaMetadata(String videoPath) {
		JSONObject jsonObj = new JSONObject();
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			mmr.setDataSource(videoPath);
			// An absent value comes back as null, and JSONObject.put drops the key for null.
			String METADATA_KEY_VIDEO_WIDTH = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
			String METADATA_KEY_VIDEO_HEIGHT = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
			String METADATA_KEY_VIDEO_ROTATION = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);//视频的方向
			String METADATA_KEY_CD_TRACK_NUMBER = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
			String METADATA_KEY_GENRE = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			String METADATA_KEY_TITLE = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String METADATA_KEY_DURATION = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//播放长度
			String METADATA_KEY_NUM_TRACKS = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_NUM_TRACKS);
			String METADATA_KEY_MIMETYPE = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
			String METADATA_KEY_DISC_NUMBER = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
			String METADATA_KEY_HAS_AUDIO = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
			String METADATA_KEY_HAS_VIDEO = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
			String METADATA_KEY_BITRATE = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);//比特率
			jsonObj.put("width", METADATA_KEY_VIDEO_WIDTH);
			jsonObj.put("height", METADATA_KEY_VIDEO_HEIGHT);
			jsonObj.put("rotation", METADATA_KEY_VIDEO_ROTATION);
			jsonObj.put("cdTrackNumber", METADATA_KEY_CD_TRACK_NUMBER);
			jsonObj.put("genre", METADATA_KEY_GENRE);
			jsonObj.put("title", METADATA_KEY_TITLE);
			jsonObj.put("duration", METADATA_KEY_DURATION);
			jsonObj.put("numTracks", METADATA_KEY_NUM_TRACKS);
			jsonObj.put("mimeType", METADATA_KEY_MIMETYPE);
			jsonObj.put("discNumber", METADATA_KEY_DISC_NUMBER);
			jsonObj.put("hasAudio", METADATA_KEY_HAS_AUDIO);
			jsonObj.put("hasVideo", METADATA_KEY_HAS_VIDEO);
			jsonObj.put("bitrate", METADATA_KEY_BITRATE);
		} catch (Exception e) {
			Log.e(TAG, "获取多多媒体信息异常", e);
			jsonObj = null;
		} finally {
			release(mmr);
		}
		return jsonObj;
	}

	private static void release(MediaMetadataRetriever retriever) {
		try {
			// On newer platform levels release declares IOException; ignoring it keeps cleanup in
			// finally from replacing the method's result.
			retriever.release();
		} catch (IOException e) {
			// ignore
		}
	}
	
}
