/*
 * Paginates a Book one chapter at a time and draws the page at bufBegin, a character offset into
 * the chapter's text. The first currentPage() after any change to the text, size, spacing, screen
 * or footer lays the whole chapter out into pages, a list of page start offsets. It then snaps
 * bufBegin to the start of the page holding it. nextPage and prePage step through that list and
 * cross into neighbouring chapters, and drawPage breaks just the current page into lines again and
 * paints them.
 */
package com.obvanex.appcloud.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obvanex.appcloud.util.BitmapCache;
import com.obvanex.appcloud.util.DensityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays a book's chapters out in pages of text and draws the current page.
 */
public class PageReader {
	public static final int START_POSITION = 0;
	private static final float[] LINE_SPACINGS = {1.2f, 1.5f, 1.8f};
	private static final String FOOTER_LINE = "向左滑动查看更多 >>";

	private final Context context;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int marginWidth = DensityUtil.dip2px(15);
	private final int marginHeight = DensityUtil.dip2px(20);
	private final int minTextSize = DensityUtil.dip2px(12);
	private final int maxTextSize = DensityUtil.dip2px(32);
	private int width;
	private int height;
	private int textSize = DensityUtil.dip2px(18);
	private int lineSpacingLevel = 1;
	private boolean readModeDay = true;
	private boolean footerPage = false;
	private Bitmap background;

	private Book book;
	private String text;
	private int chapterIndex = 0;
	/** The current page's start in its chapter. */
	private int bufBegin = 0;
	/** Each page's start in the current chapter; null until laid out with the current settings. */
	private List<Integer> pages;
	private boolean firstPage = false;
	private boolean lastPage = false;
	private boolean keepPage = false;

	public PageReader(Context context, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
	}

	public void openBook(Book book) throws IOException {
		this.book = book;
		// Opens at the current chapterIndex and bufBegin, so setting those first restores a saved
		// reading position.
		openChapter(chapterIndex, bufBegin);
	}

	/** Opens a plain-text book, one chapter. */
	public void openBook(String path, String title) throws IOException {
		Book plain = new Book(path);
		plain.addChapter(title, 1, null);
		openBook(plain);
	}

	public void openChapter(int index, int position) throws IOException {
		text = book.readChapter(index);
		chapterIndex = index;
		bufBegin = position;
		pages = null;
		keepPage = false;
	}

	public void nextPage() throws IOException {
		if (text == null) {
			return;
		}
		if (keepPage) {
			keepPage = false;
			return;
		}
		int page = currentPage();
		if (page + 1 < pages.size()) {
			bufBegin = pages.get(page + 1);
		} else if (chapterIndex + 1 < book.getChapterCount()) {
			openChapter(chapterIndex + 1, START_POSITION);
		} else {
			// At the book's end the position stays put and only the lastPage flag is set.
			lastPage = true;
			return;
		}
		lastPage = false;
		firstPage = false;
	}

	public void prePage() throws IOException {
		if (text == null) {
			return;
		}
		int page = currentPage();
		if (page > 0) {
			bufBegin = pages.get(page - 1);
		} else if (chapterIndex > 0) {
			// Integer.MAX_VALUE lands on the previous chapter's last page, since currentPage picks
			// the last page that starts at or before bufBegin.
			openChapter(chapterIndex - 1, Integer.MAX_VALUE);
		} else {
			firstPage = true;
			return;
		}
		firstPage = false;
		lastPage = false;
	}

	/** True when the last prePage() found nothing before: the book's start. */
	public boolean isFirstPage() {
		return firstPage;
	}

	/** True when the last nextPage() found nothing after: the book's end. */
	public boolean isLastPage() {
		return lastPage;
	}

	/** Lays the page out again at the current start; the next nextPage() stays on it. */
	public void reset() {
		pages = null;
		keepPage = true;
	}

	public void drawPage(Canvas canvas) {
		if (readModeDay && background != null) {
			canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
		} else {
			canvas.drawColor(readModeDay ? Color.WHITE : Color.rgb(0x1E, 0x1E, 0x1E));
		}
		if (text == null) {
			return;
		}
		int page = currentPage();
		// The page ends where the next one starts, or at the chapter's end on the last page.
		int end = page + 1 < pages.size() ? pages.get(page + 1) : text.length();
		List<String> lines = new ArrayList<String>();
		layoutPage(bufBegin, end, lines);
		// The footer line goes only on the last page of the last chapter, into the line that
		// layoutPage left free for it.
		if (footerPage && chapterIndex + 1 == book.getChapterCount() && page + 1 == pages.size()) {
			lines.add(FOOTER_LINE);
		}
		paint.setColor(readModeDay ? Color.rgb(0x21, 0x21, 0x21) : Color.rgb(0x9E, 0x9E, 0x9E));
		// drawText places text by its baseline, so the first line sits one text size below the top
		// margin.
		float y = marginHeight + textSize;
		for (String line : lines) {
			canvas.drawText(line, marginWidth, y, paint);
			y += lineHeight();
		}
	}

	/** Lays the current page out again with the current settings and shows it on widget. */
	public void refresh(PageWidget widget) {
		pages = null;
		// The bitmap named "book_bitmap_cur" must already be in BitmapCache; it is given as both
		// current and next, so the widget shows it without a turn.
		Bitmap bitmap = BitmapCache.getInstance(context).get("book_bitmap_cur");
		drawPage(new Canvas(bitmap));
		widget.setBitmaps(bitmap, bitmap);
		widget.postInvalidate();
	}

	/** The page that holds bufBegin, laying the chapter out first where needed. */
	private int currentPage() {
		if (pages == null) {
			pages = new ArrayList<Integer>();
			// The do-while records at least one page, so even an empty chapter has page 0, and the
			// loop always ends because each line of layoutPage moves past at least one character
			// while any remain.
			int start = 0;
			do {
				pages.add(start);
				start = layoutPage(start, text.length(), null);
			} while (start < text.length());
		}
		int page = pages.size() - 1;
		// Picks the last page that starts at or before bufBegin: with starts 0, 420 and 860, a
		// bufBegin of 500 gives page 1 and becomes 420.
		while (page > 0 && pages.get(page) > bufBegin) {
			page--;
		}
		bufBegin = pages.get(page);
		return page;
	}

	/** Breaks text from start into the lines of one page, at most up to end; returns where the page ends. */
	private int layoutPage(int start, int end, List<String> lines) {
		paint.setTextSize(textSize);
		// Counts the lines that fit between the margins, one fewer when the footer is on, and at
		// least one: height 800, margins of 40 and a line height of 54 give 13 lines.
		int count = (int) ((height - 2 * marginHeight) / lineHeight()) - (footerPage ? 1 : 0);
		int pos = start;
		for (int i = 0; i < Math.max(1, count) && pos < end; i++) {
			int paragraphEnd = text.indexOf('\n', pos);
			if (paragraphEnd < 0 || paragraphEnd > end) {
				paragraphEnd = end;
			}
			int n = paint.breakText(text, pos, paragraphEnd, true, width - 2 * marginWidth, null);
			// Forcing one character keeps a width too narrow for any glyph from stalling the
			// layout.
			if (n == 0 && pos < paragraphEnd) {
				n = 1;
			}
			if (lines != null) {
				lines.add(text.substring(pos, pos + n));
			}
			pos += n;
			// The newline that ends a paragraph is skipped rather than drawn, except when that
			// would step past end.
			if (pos == paragraphEnd && pos < end) {
				pos++;
			}
		}
		return pos;
	}

	private float lineHeight() {
		return textSize * LINE_SPACINGS[lineSpacingLevel];
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public int getBufBegin() {
		return bufBegin;
	}

	public void setBufBegin(int bufBegin) {
		this.bufBegin = bufBegin;
	}

	public int getMarginWidth() {
		return marginWidth;
	}

	public int getMarginHeight() {
		return marginHeight;
	}

	public int getTextSize() {
		return textSize;
	}

	public void setTextSize(int textSize) {
		// Clamped between 12 and 32 dp in pixels; changeTextSize steps by 2 pixels, not 2 dp.
		this.textSize = Math.max(minTextSize, Math.min(maxTextSize, textSize));
		pages = null;
	}

	public void changeTextSize(boolean isIncrease) {
		setTextSize(textSize + (isIncrease ? 2 : -2));
	}

	public int getLineSpacingLevel() {
		return lineSpacingLevel;
	}

	public void setLineSpacingLevel(int level) {
		// level indexes LINE_SPACINGS, so only 0 to 2 are valid.
		lineSpacingLevel = level;
		pages = null;
	}

	public boolean isReadModeDay() {
		return readModeDay;
	}

	public void setReadModeDay(boolean readModeDay) {
		this.readModeDay = readModeDay;
	}

	public void toggleReadMode() {
		readModeDay = !readModeDay;
	}

	public void setBackground(Bitmap background) {
		this.background = background;
	}

	public void setScreenSize(int width, int height) {
		this.width = width;
		this.height = height;
		pages = null;
	}

	/** The book has an end page: its last page ends with a line saying that a swipe left shows more. */
	public void enableFooterPage() {
		footerPage = true;
		pages = null;
	}
}
