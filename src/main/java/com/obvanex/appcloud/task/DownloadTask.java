/*
 * Downloads a file from the first URL into the app's default folder on a background thread and
 * reports whole-percent progress to a Handler. On success it passes the file to the package
 * installer.
 */
package com.obvanex.appcloud.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.obvanex.appcloud.util.StorageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Downloads the new version's install package, telling handler the percent done (what=0, arg1) and the
 * end (what=1), then hands the package to the system installer.
 */
public class DownloadTask extends AsyncTask<String, Integer, File> {
	private final Context context;
	private final String fileName;
	private final Handler handler;

	public DownloadTask(Context context, String fileName, Handler handler) {
		this.context = context;
		this.fileName = fileName;
		this.handler = handler;
	}

	@Override
	protected File doInBackground(String... urls) {
		File file = new File(StorageUtil.getDirPath(context, StorageUtil.DEFAULT_DIR) + fileName);
		try {
			URLConnection conn = new URL(urls[0]).openConnection();
			// The length is -1 when the server gives none; progress messages are then never sent,
			// only the end message.
			long total = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// A message goes out only when the whole percent rises: with a total of 50000,
					// the first 8192 bytes give 16.
					if (total > 0 && done * 100 / total > percent) {
						percent = (int) (done * 100 / total);
						handler.obtainMessage(0, percent, 0).sendToTarget();
					}
				}
			} finally {
				in.close();
				out.close();
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(File file) {
		// A failed download returns null here, and the handler then gets no message at all.
		if (file == null) {
			return;
		}
		handler.sendEmptyMessage(1);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK is needed because context need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
