/*
 * Fetches a book into the book folder under a key, unless a file by that key is already there,
 * then tries to read it as an EPUB and reports through a Handler. Reading follows container.xml to
 * the OPF, the OPF's manifest to the NCX, and the NCX's navPoints to the chapters. A file that is
 * not a zip is passed on as a plain-text book. All of this work runs on the calling thread.
 */
package com.obvanex.appcloud.download;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.obvanex.appcloud.ebook.Book;
import com.obvanex.appcloud.util.StorageUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Downloads a book into the book folder once and reads it: handler gets what=1 with the Book of an EPUB,
 * or with null for a plain-text book, and what=-1 when it fails.
 */
public class BookDownloader {
	/**
	 * Static and set by each constructor, so getBookDir returns null until a BookDownloader has
	 * been made.
	 */
	private static String bookDir;

	public BookDownloader(Context context) {
		bookDir = StorageUtil.getDirPath(context, "ebook");
	}

	public static String getBookDir() {
		return bookDir;
	}

	public void download(String url, String key, Handler handler) {
		File file = new File(bookDir, key);
		try {
			if (!file.exists()) {
				fetch(url, file);
			}
			Book book;
			try {
				book = readEpub(file);
			} catch (ZipException e) {
				// Only a file that is not a zip at all counts as plain text; a zip without the
				// expected EPUB entries throws on and is reported with what=-1.
				book = null;
			}
			handler.obtainMessage(1, book).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(-1);
		}
	}

	private static void fetch(String url, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Writing to a .part file and renaming it at the end means an interrupted fetch never
		// leaves a file under the key, so the next download call fetches again instead of reading
		// a partial book.
		File part = new File(file.getPath() + ".part");
		OutputStream out = new FileOutputStream(part);
		try {
			StorageUtil.copy(conn.getInputStream(), out);
		} finally {
			out.close();
		}
		if (!part.renameTo(file)) {
			throw new IOException("cannot keep " + file);
		}
	}

	/** container.xml names the OPF, the OPF's manifest the NCX, whose navPoints are the chapters. */
	private static Book readEpub(File file) throws IOException, XmlPullParserException {
		ZipFile zip = new ZipFile(file);
		try {
			String opf = firstAttribute(zip, "META-INF/container.xml", "rootfile", "full-path", null);
			String ncx = folder(opf) + firstAttribute(zip, opf, "item", "href", "application/x-dtbncx+xml");
			Book book = new Book(file.getPath());
			XmlPullParser parser = open(zip, ncx);
			int playOrder = 0;
			String title = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				if ("navPoint".equals(parser.getName())) {
					// A navPoint without a numeric playOrder throws, which fails the whole
					// download with what=-1.
					playOrder = Integer.parseInt(parser.getAttributeValue(null, "playOrder"));
				} else if ("text".equals(parser.getName())) {
					title = parser.nextText();
				} else if ("content".equals(parser.getName())) {
					// Chapter paths are relative to the NCX's folder and lose any fragment: with
					// the NCX at "OEBPS/toc.ncx", src "ch1.html#top" becomes "OEBPS/ch1.html".
					book.addChapter(title, playOrder, folder(ncx) + parser.getAttributeValue(null, "src").split("#")[0]);
				}
			}
			return book;
		} finally {
			zip.close();
		}
	}

	/** The attribute of the first tag of that name, and of that media-type when one is given. */
	private static String firstAttribute(ZipFile zip, String entry, String tag, String attribute, String mediaType)
			throws IOException, XmlPullParserException {
		XmlPullParser parser = open(zip, entry);
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && tag.equals(parser.getName())
					&& (mediaType == null || mediaType.equals(parser.getAttributeValue(null, "media-type")))) {
				return parser.getAttributeValue(null, attribute);
			}
		}
		throw new FileNotFoundException(tag + " in " + entry);
	}

	private static XmlPullParser open(ZipFile zip, String entry) throws IOException, XmlPullParserException {
		ZipEntry zipEntry = zip.getEntry(entry);
		if (zipEntry == null) {
			throw new FileNotFoundException(entry);
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(zip.getInputStream(zipEntry), "UTF-8");
		return parser;
	}

	private static String folder(String path) {
		// Keeps everything up to and including the last slash: "OEBPS/content.opf" gives "OEBPS/",
		// and a name without a slash gives no prefix, so it stays at the zip root.
		return path.substring(0, path.lastIndexOf('/') + 1);
	}
}
