/*
 * Decides from its scheme whether a URL is one the web view shows.
 */
package com.obvanex.appcloud.core.layout;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class UrlFilter {
	private static final List<String> SHOWN_SCHEMES = Arrays.asList("http", "https", "file", "javascript");

	/** True for a URL that the web view can't show: one without a scheme that it shows. */
	public static boolean isBlocked(String url) {
		int colon = url.indexOf(':');
		return colon < 0 || !SHOWN_SCHEMES.contains(url.substring(0, colon).toLowerCase(Locale.ROOT));
	}
}
