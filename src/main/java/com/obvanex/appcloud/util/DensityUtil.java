/*
 * Converts dp to whole pixels.
 */
package com.obvanex.appcloud.util;

import android.content.res.Resources;

/**
 * dp to pixel conversion by the display's density.
 */
public final class DensityUtil {
	/** The display's density. */
	public static float scale = Resources.getSystem().getDisplayMetrics().density;

	public static int dip2px(int dip) {
		// Adding 0.5 rounds to the nearest pixel: 15 dp at density 1.5 gives 23.
		return (int) (dip * scale + 0.5f);
	}
}
