package cc.bratalio.android.http;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * use to download remote resource to local, show the download percent that
 * complete
 * 
 * update the progress to client by call the
 * {@link #setOnProgressUpdateListener(OnProgressUpdateListener)}
 * 
 */
public class ProgressHttpDownloader implements Downloader {
	private static final int IO_BUFFER_SIZE = 8 * 1024;
	/**
	 * Static handler created at class load, so the class must first be used on a thread with a
	 * Looper for progress to reach the UI thread.
	 */
	private static final InternalHandler sHandler = new InternalHandler();

	private OnProgressUpdateListener mOnProgressUpdateListener;

	public OnProgressUpdateListener getOnProgressUpdateListener() {
		return mOnProgressUpdateListener;
	}

	public void setOnProgressUpdateListener(OnProgressUpdateListener onProgressUpdateListener) {
		this.mOnProgressUpdateListener = onProgressUpdateListener;
	}

	public static interface OnProgressUpdateListener {
		/**
		 * the method was called int the {@link ProgressHttpDownloader}
		 * downloader thread<br>
		 * and be invoked in the UI thread;
		 * 
		 * @param uri
		 * @param progress
		 */
		public void onProgressUpdate(String uri, int progress);
	}

	public boolean downloadToLocalStreamByUrl(String urlString, OutputStream outputStream) {
		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		int contentLength = 0;

		int totalBytes = 0;

		try {
			final URL url = new URL(urlString);

			urlConnection = (HttpURLConnection) url.openConnection();
			contentLength = urlConnection.getContentLength();
			
			boolean shouldNotifyProgress = false; // no listener or unknown content length
			// getContentLength returns -1 when unknown; progress is only reported for a positive
			// length to avoid dividing by it.
			if (mOnProgressUpdateListener != null && contentLength > 0) {
				shouldNotifyProgress = true;
			}
			
			// One info object is reused for every message, so a listener may see a later progress
			// value than the one current when that message was posted.
			InternalInfo info = null;
			if(shouldNotifyProgress) {
				info = new InternalInfo();
				info.listener = mOnProgressUpdateListener;
				info.uri = urlString;
				info.progress = 0;
			}
			in = new BufferedInputStream(urlConnection.getInputStream(), IO_BUFFER_SIZE);
			out = new BufferedOutputStream(outputStream, IO_BUFFER_SIZE);

			int readBytes;
			final byte[] buf = new byte[1024 * 4];

			while ((readBytes = in.read(buf)) != -1) {
				out.write(buf, 0, readBytes);
				totalBytes += readBytes;
				
				if(shouldNotifyProgress) {
					// Float math avoids int overflow in totalBytes*100; e.g. 5000 of 20000 bytes
					// gives 25.
					info.progress = (int)(totalBytes * 100.0f / contentLength);
					
					Message m = sHandler.obtainMessage();
					m.what = 1;
					m.obj = info;
					sHandler.sendMessage(m);
				}
			}
			// The last buffered bytes are written here, so a failed write is reported as failure.
			out.flush();
		} catch (final IOException e) {
			Log.e("HttpDownloader", "Error in download - " + urlString + " : " + e);
			return false;
		} finally {
			// The connection is disconnected before the streams are closed; close errors are
			// ignored.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (final IOException e) {
			}
		}

		// Any download of 32 bytes or fewer is reported as failure, even a genuinely tiny file.
		if (totalBytes > 32) { // completed
			return true;
		} else { // maybe timeout
			return false;
		}
	}

	private static class InternalInfo {
		OnProgressUpdateListener listener;
		String uri;
		int progress;
	}
	
	private static class InternalHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			InternalInfo result = (InternalInfo) msg.obj;
			result.listener.onProgressUpdate(result.uri, result.progress);
		}
	}
}
