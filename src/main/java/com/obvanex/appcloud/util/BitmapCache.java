/*
 * A process-wide singleton map from names to bitmaps, with every access synchronized.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps shared between screens by name.
 */
public final class BitmapCache {
	private static BitmapCache instance;
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * Created on the first call; context is not used.
	 */
	public static synchronized BitmapCache getInstance(Context context) {
		if (instance == null) {
			instance = new BitmapCache();
		}
		return instance;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
	}

	public synchronized Bitmap get(String key) {
		// Gives null for a name that was never put.
		return bitmaps.get(key);
	}
}
