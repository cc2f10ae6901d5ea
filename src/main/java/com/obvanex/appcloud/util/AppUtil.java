package com.obvanex.appcloud.util;

public final class AppUtil {
	/** The version that an update is pending for; null when none is. */
	public static String pendingVersion;

	public static void update(String version) {
		pendingVersion = version;
	}
}
