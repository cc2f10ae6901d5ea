/*
 * An immutable record: the constructor sets its three fields, only getters follow, and being
 * Serializable it can be stored or sent whole.
 */
package com.obvanex.appcloud.ebook;

import java.io.Serializable;

/**
 * A button of the book's end page: whether it shows (1), its title and the URL that it opens.
 */
public class PageEndAttibute implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int visible;
	private final String title;
	private final String url;

	public PageEndAttibute(int visible, String title, String url) {
		this.visible = visible;
		this.title = title;
		this.url = url;
	}

	public int getVisible() {
		return visible;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
