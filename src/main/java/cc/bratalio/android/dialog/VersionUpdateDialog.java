/*
 * Shows an update prompt whose texts come from a context set to the stored language, and on OK
 * closes it and calls download with the hosting activity. download puts up a progress dialog that
 * cannot be cancelled and streams the APK into update.apk on a new thread, while the downloader's
 * listener moves the bar and percentage. It then posts back through a main-thread handler to close
 * that dialog and, only when the downloader reported completion, start the installer. The
 * listeners capture the activity and the localized context, so the download keeps going after the
 * fragment is dismissed.
 */
package cc.bratalio.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.bratalio.android.http.ProgressHttpDownloader;

import com.weltarex.integrate.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Offers the new build found by the version check; OK downloads the APK stored under
 * version_DownloadURL with progress and hands it to the package installer. Its texts follow the
 * language stored under version_textLanguage, Chinese when none is; a non-empty "message" argument,
 * the release description, takes the place of the default prompt.
 */
public class VersionUpdateDialog extends DialogFragment {
	private static final String TAG = "VersionUpdateDialog";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		final SharedPreferences sharePrefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// A copy is changed so the activity's own configuration stays as it is; only resources
		// read through the context built from it, here the inflated layouts and strings, take the
		// stored locale.
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.setLocale(new Locale(sharePrefs.getString("version_textLanguage", "zh")));
		final Context context = activity.createConfigurationContext(config);

		View view = LayoutInflater.from(context).inflate(R.layout.update_dialog, null);
		// Needs an arguments Bundle on the fragment, since getArguments gives null without one; a
		// missing or empty message keeps the layout's default text.
		String message = getArguments().getString("message");
		if (!TextUtils.isEmpty(message)) {
			((TextView) view.findViewById(R.id.version_content_text_view)).setText(message);
		}
		view.findViewById(R.id.version_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// download is static and holds the activity rather than the fragment, so
				// dismissing first does not stop the download.
				dismiss();
				download(activity, context, sharePrefs.getString("version_DownloadURL", ""));
			}
		});
		view.findViewById(R.id.version_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return newDialog(activity, view);
	}

	private static Dialog newDialog(Activity activity, View view) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		return dialog;
	}

	private static void download(final Activity activity, final Context context, final String url) {
		View view = LayoutInflater.from(context).inflate(R.layout.update_progress_dialog, null);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.version_progress);
		final TextView percent = (TextView) view.findViewById(R.id.version_progress_percent);
		percent.setText(context.getString(R.string.version_progressdialog_value, 0));
		final Dialog progressDialog = newDialog(activity, view);
		// Back and outside touches do not close it; only the runnable posted when the download
		// ends dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Goes in the app's own external files directory; FileOutputStream replaces any update.apk
		// left by an earlier run.
		final File apk = new File(activity.getExternalFilesDir(null), "update.apk");
		// Made here on the main thread, since the downloader's progress handler is.
		final ProgressHttpDownloader downloader = new ProgressHttpDownloader();
		downloader.setOnProgressUpdateListener(new ProgressHttpDownloader.OnProgressUpdateListener() {
			@Override
			public void onProgressUpdate(String uri, int progress) {
				progressBar.setProgress(progress);
				percent.setText(context.getString(R.string.version_progressdialog_value, progress));
			}
		});
		// Created on the main thread, so it binds to the main looper, and the runnable posted
		// after the download touches views and starts the activity there.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean complete = false;
				try {
					OutputStream out = new FileOutputStream(apk);
					try {
						// complete stays false when opening the file or the download throws an
						// IOException.
						complete = downloader.downloadToLocalStreamByUrl(url, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "下载失败", e);
				}
				final boolean install = complete;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Closed in every case; after a failed download nothing else is shown
						// beyond the log line.
						progressDialog.dismiss();
						if (install) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							activity.startActivity(intent);
						}
					}
				});
			}
		}).start();
	}
}
