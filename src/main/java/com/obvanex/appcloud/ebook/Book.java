/*
 * Holds a book's chapter titles, play orders and content paths as parallel lists, and reads a
 * chapter's text from the book's file on demand. Each read opens the file again by path, so the
 * object itself holds no open streams and stays serializable.
 */
package com.obvanex.appcloud.ebook;

import android.text.Html;

import com.obvanex.appcloud.util.StorageUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * One book's chapters in reading order. An EPUB's chapters are its table of contents' entries; a plain-text
 * book is one chapter, the whole file.
 */
public class Book implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String path;
	private final List<String> titles = new ArrayList<String>();
	private final List<Integer> playOrders = new ArrayList<Integer>();
	/** Each chapter's content file in the EPUB, or null for a plain-text book. */
	private final List<String> files = new ArrayList<String>();

	public Book(String path) {
		this.path = path;
	}

	/**
	 * The three lists grow together, so an index is valid in all of them exactly when it is below
	 * getChapterCount().
	 */
	public void addChapter(String title, int playOrder, String file) {
		titles.add(title);
		playOrders.add(playOrder);
		files.add(file);
	}

	public int getChapterCount() {
		return titles.size();
	}

	public String getChapterTitle(int index) {
		return titles.get(index);
	}

	/** The chapter's number, from 1. */
	public int getChapterNumber(int index) {
		return index + 1;
	}

	public int getPlayOrder(int index) {
		return playOrders.get(index);
	}

	/** The chapter's text; HTML is read as its text. */
	public String readChapter(int index) throws IOException {
		String file = files.get(index);
		if (file == null) {
			// A plain-text book is decoded whole as UTF-8.
			return read(new FileInputStream(path));
		}
		ZipFile zip = new ZipFile(path);
		try {
			String html = read(zip.getInputStream(zip.getEntry(file)));
			// The head is cut out first, case-insensitively and across lines, so that its title
			// and styles don't reach the text that Html.fromHtml extracts.
			return Html.fromHtml(html.replaceAll("(?is)<head.*?</head>", "")).toString().trim();
		} finally {
			zip.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StorageUtil.copy(in, out);
		return out.toString("UTF-8");
	}
}
