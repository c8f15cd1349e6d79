/*
 * Lists SMB share entries and reads video aspect ratios on background threads, posting each
 * outcome as a Message to a Handler that passes it to a registered listener. getFiles builds NTLM
 * credentials from a JSON array, lists the path through FileAndVideoFilter and turns directories
 * and .mp4 files into JSON objects. getScale reads a video's width and height from a URL. Each
 * worker thread sends at most one message; the handler routes it by its what code to infoInterface
 * or scanInfoInterface and drops it if that listener is unset.
 */
package com.weltarex.wifi.core;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.weltarex.util.SmbFileUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.HashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Smb请求
 * 
 */
public class SmbManager {
	/**
	 * Message what codes: positive for success, negative for failure, matched in handler.
	 */
	private static final int GETFILES = 1;
	private static final int GETSCALE = 2;
	private static final int GETFILESFAIL = -1;
	private static final int GETSCALEFAIL = -2;
	/**
	 * Read on the handler's thread when a message arrives; null means that result is discarded.
	 */
	private FileInfoInterface infoInterface;
	private ScanInfoInterface scanInfoInterface;
	static {
		// Set in the static initializer so they are in place when the class loads, before any
		// request made here; jcifs reads the timeouts as milliseconds.
		System.setProperty("jcifs.smb.client.dfs.disabled", "true");
		// 设置超时时间
		System.setProperty("jcifs.smb.client.soTimeout", "1000000");
		System.setProperty("jcifs.smb.client.responseTimeout", "30000");
	}
	
	/**
	 * 获取认证工具类
	 * 
	 * @param ip
	 * @param userName
	 * @param password
	 */
	public NtlmPasswordAuthentication getAuthentication(String ip,
			String userName, String password) {
		// The ip argument is passed as the domain.
		NtlmPasswordAuthentication mAuthentication = new NtlmPasswordAuthentication(
				ip, userName, password);
		return mAuthentication;
	}
	
	/**
	 * 获取文件夹文件列表
	 * 
	 * @param array
	 */
	public void getFiles(JSONArray array) {
		// 局域网Ip地址
		String ip = array.optString(1);
		// 共享文件夹用户名
		final String userName = array.optString(2);
		// 共享文件夹密码
		final String password = array.optString(3);
		// smb请求的路径
		final String path = array.optString(4);

		// 获取认证工具类
		final NtlmPasswordAuthentication authentication = getAuthentication(ip,
				userName, password);

		// 开始文件列表请求
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message message = new Message();
				JSONArray jsonArray = new JSONArray();
				try {
                    SmbFile list = new SmbFile(path, authentication);
                    SmbFile[] smbFiles = list.listFiles(new FileAndVideoFilter());
					for (int i = 0; i < smbFiles.length; i++) {
						// A failure on one entry is logged and only that entry is skipped.
						try {
							JSONObject jsonObject = new JSONObject();
							SmbFile smbFile = smbFiles[i];
							String name = smbFile.getName();
							boolean isHidden = smbFile.isHidden();
							smbFile.canRead();
							smbFile.canWrite();
							// Hidden entries are dropped even when the filter accepted them.
							if (isHidden) {
								continue;
							}

							// jcifs directory names end in "/", which is trimmed, e.g. "Movies/"
							// becomes "Movies".
							if (!smbFile.isFile()) {// 目录
								jsonObject.put("name",
										name.substring(0, name.length() - 1));
							} else {// 文件
								if (name.endsWith(".mp4")) { // 过滤视频文件
									jsonObject.put("name", name);
									String ipVal = SmbFileUtil.ip;
									int portVal = SmbFileUtil.port;
									String curPath = smbFile.getPath();
									StringBuffer videoUrl = new StringBuffer();
									videoUrl.append("http://");
									videoUrl.append(ipVal);
									videoUrl.append(":");
									videoUrl.append(portVal);
									videoUrl.append("/smb=");
									videoUrl.append(userName);
									videoUrl.append(":");
									videoUrl.append(password);
									videoUrl.append("@");
									curPath = curPath.substring(6, curPath.length());
									videoUrl.append(URLEncoder.encode(curPath,"UTF-8"));
									jsonObject.put("videoUrl", videoUrl.toString());
								} else {
									continue;
								}
							}
							// Added for both directories and videos.
							jsonObject.put("path", smbFile.getPath());
							jsonObject.put("parentPath", smbFile.getParent());
							jsonObject.put("allowUserInteraction", smbFile.getAllowUserInteraction());
							jsonObject.put("isFile", smbFile.isFile());
							jsonArray.put(jsonObject);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Reported as success even when the array is empty or some entries failed.
					message.what = GETFILES;
					message.obj = jsonArray;
				} catch (SmbException e) {
					message.what = GETFILESFAIL;
					int ntStatus = e.getNtStatus();
					// A logon failure gets a fixed message; other errors pass the exception text,
					// which may be null.
					if (ntStatus == SmbException.NT_STATUS_LOGON_FAILURE) {
						message.obj = "用户名和密码错误";
					} else {
						message.obj = e.getMessage();
					}
					e.printStackTrace();
				} catch (MalformedURLException e) {
					message.what = GETFILESFAIL;
					message.obj = e.getMessage();
					e.printStackTrace();
				}
				// Only SmbException and MalformedURLException are caught; any other exception ends
				// the thread without sending a message.
				handler.sendMessage(message);
			}
		}).start();
	}

	/**
	 * 获取视频屏幕比例的真实大小
	 * 
	 *  @param mUri 视频url
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void getScale(final String mUri) {
		Log.i("cyc", mUri);
		new Thread(new Runnable() {

			@Override
			public void run() {
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();
				float scale = 0;
				Message message = new Message();
				try {
					// With a null mUri no source is set, and any exception from here on goes to
					// the failure branch.
					if (mUri != null) {
						HashMap<String, String> headers = new HashMap<String, String>();
						headers.put(
								"User-Agent",
								"Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
						mmr.setDataSource(mUri, headers);
					}
					String width = mmr
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
					String height = mmr
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
					// Missing metadata makes parseFloat(null) throw, giving GETSCALEFAIL; a width
					// of 1920 and height of 1080 give about 1.78, and a height of "0" yields
					// Infinity rather than an error.
					scale = Float.parseFloat(width) / Float.parseFloat(height);
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("url", mUri);
					jsonObject.put("scale", scale);
					message.what = GETSCALE;
					message.obj = jsonObject;
				} catch (Exception ex) {
					Log.e("TAG", "MediaMetadataRetriever exception " + ex);
					message.what = GETSCALEFAIL;
					message.obj = ex.getMessage();
				} finally {
					try {
						// Runs on success and failure so the retriever is always released; release
						// declares IOException here.
						mmr.release();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				handler.sendMessage(message);
			}
		}).start();

	}
	
	/**
	 * Created without an explicit Looper, so SmbManager must be constructed on a thread with a
	 * Looper; every listener callback runs on that thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GETFILES:
				if (infoInterface != null) {
					infoInterface.onResult((JSONArray) msg.obj);
				}
				break;
			case GETFILESFAIL:
				if (infoInterface != null) {
					infoInterface.onFail((String) msg.obj);
				}
				break;
			case GETSCALE:
				if (scanInfoInterface != null) {
					scanInfoInterface.onResult((JSONObject) msg.obj);
				}
				break;
			case GETSCALEFAIL:
				if (scanInfoInterface != null) {
					scanInfoInterface.onFail((String) msg.obj);
				}
				break;
			}
			super.handleMessage(msg);
		};
	};
	
	/**
	 * Affects only messages handled after the call.
	 */
	public void setInfoInterface(FileInfoInterface infoInterface) {
		this.infoInterface = infoInterface;
	}

	public void setScanInfoInterface(ScanInfoInterface scanInfoInterface) {
		this.scanInfoInterface = scanInfoInterface;
	}

	/**
	 * Receives getFiles outcomes; the onFail text may be null.
	 */
	public interface FileInfoInterface {
		void onResult(JSONArray info);

		void onFail(String msg);
	}

	/**
	 * Receives getScale outcomes; info holds "url" and "scale".
	 */
	public interface ScanInfoInterface {
		void onResult(JSONObject info);

		void onFail(String msg);
	}
}
