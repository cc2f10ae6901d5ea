/*
 * Reads a string from a JSON object, with a fallback.
 */
package com.obvanex.appcloud.util;

import org.json.JSONObject;

public final class JsonUtil {
	/** object's string under key, or fallback for a null object, a missing key or a null value. */
	public static String getString(JSONObject object, String key, String fallback) {
		// isNull catches an explicit JSON null, which optString would turn into the text "null".
		if (object == null || object.isNull(key)) {
			return fallback;
		}
		return object.optString(key, fallback);
	}
}
