/*
 * Finds app storage folders and copies streams.
 */
package com.obvanex.appcloud.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageUtil {
	public static final String DEFAULT_DIR = "appcloud";

	/**
	 * The path of the folder name in the app's own storage, made when missing, ending in a separator: on the
	 * external storage where there is one, so that the installer can read the update package.
	 */
	public static String getDirPath(Context context, String name) {
		// getExternalFilesDir gives null when external storage is not available; the internal
		// files folder is used then.
		File root = context.getExternalFilesDir(null);
		File dir = new File(root != null ? root : context.getFilesDir(), name);
		dir.mkdirs();
		// The trailing separator lets callers append a file name directly, as DownloadTask does.
		return dir.getAbsolutePath() + File.separator;
	}

	/** Copies in to out and closes in. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			// Copies until read returns -1; out is left open for the caller to close.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}
}
