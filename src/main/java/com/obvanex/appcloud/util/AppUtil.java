/*
 * Remembers, in a static field, which update download is in progress.
 */
package com.obvanex.appcloud.util;

public final class AppUtil {
	/** The key ("down_" + file name) of the update package being downloaded; null when none is. */
	public static String pendingDownload;

	public static void update(String key) {
		pendingDownload = key;
	}
}
