package com.obvanex.appcloud.util;

public final class UrlUtil {
	/** The extra under which AppcloudActivity takes the URL to open. */
	public static final String EXTRA_URL = "url";

	/** The last path segment of url, without its query or fragment. */
	public static String getFileName(String url) {
		String path = url.split("[?#]")[0];
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
