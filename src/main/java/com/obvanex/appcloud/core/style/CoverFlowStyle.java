/*
 * Reads the cover flow's settings from JSON, with defaults for anything missing.
 */
package com.obvanex.appcloud.core.style;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How the cover flow shows: its albums, each an object with image, albumName, publishTime, href and target.
 */
public class CoverFlowStyle {
	public boolean showCoverFlow;
	public int selectedIndex;
	public int itemWidth;
	public int itemHeight;
	public JSONArray items;

	public CoverFlowStyle(JSONObject json) {
		// A missing showCoverFlow means shown and missing numbers become 0; a missing items array
		// becomes empty, so callers can always take its length.
		showCoverFlow = json.optBoolean("showCoverFlow", true);
		selectedIndex = json.optInt("selectedIndex");
		itemWidth = json.optInt("itemWidth");
		itemHeight = json.optInt("itemHeight");
		items = json.optJSONArray("items");
		if (items == null) {
			items = new JSONArray();
		}
	}
}
