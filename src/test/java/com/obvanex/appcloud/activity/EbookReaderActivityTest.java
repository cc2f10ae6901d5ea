package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvanex.appcloud.ServerTest;
import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.ebook.PageEndAttibute;
import com.obvanex.appcloud.util.DensityUtil;
import com.obvanex.appcloud.util.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EbookReaderActivityTest extends ServerTest {
	@Before
	public void writeBook() throws IOException {
		writeEpub(new File(folder.getRoot(), "book.epub"));
	}

	/** An EPUB of three chapters whose text is "Chapter N" and lines "cN line i", several pages each. */
	private static void writeEpub(File file) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
		put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest><spine toc=\"ncx\"/></package>");
		StringBuilder ncx = new StringBuilder("<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><docTitle><text>Book</text></docTitle><navMap>");
		for (int c = 1; c <= 3; c++) {
			ncx.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Chapter ").append(c)
					.append("</text></navLabel><content src=\"text/c").append(c).append(".xhtml#top\"/></navPoint>");
			StringBuilder html = new StringBuilder("<html><head><title>head</title></head><body><h1>Chapter ").append(c).append("</h1>");
			for (int i = 0; i < 60; i++) {
				html.append("<p>c").append(c).append(" line ").append(i).append(" of the test book</p>");
			}
			put(zip, "OEBPS/text/c" + c + ".xhtml", html.append("</body></html>").toString());
		}
		put(zip, "OEBPS/toc.ncx", ncx.append("</navMap></ncx>").toString());
		zip.close();
	}

	private static void put(ZipOutputStream zip, String name, String text) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(text.getBytes(StandardCharsets.UTF_8));
	}

	private ActivityController<EbookReaderActivity> controller;

	private EbookReaderActivity open(String file, int hasBuy, int chargesFirstNum, int footer) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EbookReaderActivity.class)
				.putExtra("bookUrl", server.baseUrl() + "/" + file).putExtra("bookTitle", "Test Book")
				.putExtra("has_buy", hasBuy).putExtra("chargesfirstnum", chargesFirstNum)
				.putExtra("show_footer_page", footer).putExtra("callback", "buy()")
				.putExtra("client_download_button", new PageEndAttibute(1, "Download", server.baseUrl() + "/app.apk"))
				.putExtra("book_link_button", new PageEndAttibute(1, "More", server.baseUrl() + "/more.html"));
		controller = Robolectric.buildActivity(EbookReaderActivity.class, intent).setup();
		final EbookReaderActivity reader = controller.get();
		waitFor(() -> reader.progressDialog == null || reader.isFinishing());
		return reader;
	}

	/** A touch at xPart of the width, below the end page's buttons, and, when toPart differs, a quick drag to toPart. */
	private static void touch(View view, int width, float xPart, float toPart) {
		long now = SystemClock.uptimeMillis();
		float y = 400;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, width * xPart, y, 0));
		if (toPart != xPart) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, width * (xPart + toPart) / 2, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, width * toPart, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(EbookReaderActivity reader, float xPart) {
		touch(reader.pageView, reader.screenWidth, xPart, xPart);
	}

	private static int inkPixels(Bitmap page) {
		int ink = 0;
		for (int x = 0; x < page.getWidth(); x += 2) {
			for (int y = 0; y < page.getHeight(); y += 2) {
				ink += (page.getPixel(x, y) & 0xFF) < 0x80 ? 1 : 0;
			}
		}
		return ink;
	}

	@Test
	public void opensAnEpubOrAPlainTextBook() throws IOException {
		EbookReaderActivity reader = open("book.epub", 1, 1, 0);
		assertFalse(reader.isFinishing());
		assertEquals(3, reader.book.getChapterCount());
		assertEquals("Chapter 2", reader.book.getChapterTitle(1));
		assertEquals(0, reader.pageReader.getChapterIndex());
		assertTrue(inkPixels(reader.bitmapCur) > 100);

		Files.write(new File(folder.getRoot(), "book.txt").toPath(), "Plain text book\nsecond line".getBytes(StandardCharsets.UTF_8));
		reader = open("book.txt", 1, 1, 0);
		assertFalse(reader.isFinishing());
		assertNull(reader.book);
		assertTrue(inkPixels(reader.bitmapCur) > 50);
	}

	@Test
	public void aBookThatTheServerLacksShowsTheFailureAndCloses() {
		EbookReaderActivity reader = open("missing.epub", 1, 1, 0);
		assertTrue(reader.isFinishing());
		assertEquals("电子书下载失败，请稍后重试!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchesOnTheSidesTurnPagesAcrossChapters() {
		EbookReaderActivity reader = open("book.epub", 1, 1, 0);
		tap(reader, 0.1f);
		assertTrue(reader.pageReader.isFirstPage());
		tap(reader, 0.9f);
		assertTrue(reader.pageReader.getBufBegin() > 0);
		Bitmap second = reader.bitmapNext.copy(Bitmap.Config.RGB_565, false);
		for (int i = 0; i < 100 && reader.pageReader.getChapterIndex() == 0; i++) {
			tap(reader, 0.9f);
		}
		assertEquals(1, reader.pageReader.getChapterIndex());
		assertEquals(0, reader.pageReader.getBufBegin());
		tap(reader, 0.1f);
		assertEquals(0, reader.pageReader.getChapterIndex());
		assertTrue(reader.pageReader.getBufBegin() > 0);
		assertFalse(second.sameAs(reader.bitmapNext));
	}

	@Test
	public void theMenuChangesTextSizeLineSpacingAndMode() {
		EbookReaderActivity reader = open("book.epub", 1, 1, 0);
		tap(reader, 0.5f);
		assertTrue(reader.menuPopup.isShowing());
		assertEquals("Test Book", reader.titleView.getText().toString());
		reader.settingButton.performClick();
		assertTrue(reader.settingButton.isSelected());
		assertEquals(View.VISIBLE, reader.settingsLayout.getVisibility());

		Bitmap before = reader.bitmapCur.copy(Bitmap.Config.RGB_565, false);
		int size = reader.pageReader.getTextSize();
		reader.increaseButton.performClick();
		assertEquals(size + 2, reader.pageReader.getTextSize());
		assertFalse(before.sameAs(reader.bitmapCur));
		reader.lineSpaceGroup.check(R.id.rb_line_large);
		assertEquals(2, reader.pageReader.getLineSpacingLevel());
		reader.modeButton.performClick();
		assertFalse(reader.pageReader.isReadModeDay());
		assertEquals(1, reader.modeButton.getDrawable().getLevel());
		assertTrue((reader.bitmapCur.getPixel(1, 1) & 0xFF) < 0x40);
	}

	@Test
	public void thePlaceAndSettingsAreKeptForTheNextOpen() {
		EbookReaderActivity reader = open("book.epub", 1, 1, 0);
		tap(reader, 0.9f);
		tap(reader, 0.9f);
		reader.changeTextSize(false);
		reader.toggleReadMode();
		int place = reader.pageReader.getBufBegin();
		controller.pause().stop().destroy();

		reader = open("book.epub", 1, 1, 0);
		assertEquals(place, reader.pageReader.getBufBegin());
		assertEquals(DensityUtil.dip2px(18) - 2, reader.pageReader.getTextSize());
		assertFalse(reader.pageReader.isReadModeDay());
	}

	@Test
	public void theChapterListOpensAChapterOrReturnsUnchanged() {
		EbookReaderActivity reader = open("book.epub", 1, 1, 0);
		tap(reader, 0.9f);
		reader.catalogueButton.performClick();
		ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		BookCatalogueActivity catalogue = Robolectric.buildActivity(BookCatalogueActivity.class, started.intent).setup().get();
		ListView list = (ListView) catalogue.findViewById(R.id.lv_book_catalogue);
		assertEquals(3, list.getCount());
		View first = list.getAdapter().getView(0, null, list);
		View third = list.getAdapter().getView(2, null, list);
		assertEquals("Chapter 3", ((TextView) third.findViewById(R.id.tv_label)).getText().toString());
		assertTrue(first.findViewById(R.id.tv_label).isSelected());
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv_free).getVisibility());
		assertEquals(View.GONE, third.findViewById(R.id.iv_free).getVisibility());

		list.performItemClick(third, 2, 2);
		shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(catalogue).getResultIntent());
		assertEquals(2, reader.pageReader.getChapterIndex());
		assertEquals(0, reader.pageReader.getBufBegin());

		tap(reader, 0.9f);
		int place = reader.pageReader.getBufBegin();
		reader.catalogueButton.performClick();
		started = shadowOf(reader).getNextStartedActivityForResult();
		catalogue = Robolectric.buildActivity(BookCatalogueActivity.class, started.intent).setup().get();
		catalogue.findViewById(R.id.btn_back).performClick();
		shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(catalogue).getResultIntent());
		assertEquals(2, reader.pageReader.getChapterIndex());
		assertEquals(place, reader.pageReader.getBufBegin());
	}

	@Test
	public void unboughtChaptersCloseTheReaderWithTheCallback() {
		EbookReaderActivity reader = open("book.epub", 0, 1, 0);
		controller.pause().stop().restart().start().resume();
		for (int i = 0; i < 100 && !reader.isFinishing(); i++) {
			tap(reader, 0.9f);
		}
		assertEquals(1, reader.pageReader.getChapterIndex());
		assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
		assertEquals("buy()", shadowOf(reader).getResultIntent().getStringExtra("callback"));

		reader = open("book.epub", 0, 1, 0);
		reader.catalogueButton.performClick();
		Intent pick = new Intent().putExtra("index", 1).putExtra("book", reader.book);
		shadowOf(reader).receiveResult(shadowOf(reader).getNextStartedActivity(), Activity.RESULT_OK, pick);
		assertTrue(reader.isFinishing());

		assertTrue(open("book.epub", 0, 0, 0).isFinishing());
	}

	@Test
	public void aSwipeLeftOnTheLastPageShowsTheEndPage() {
		EbookReaderActivity reader = open("book.epub", 1, 1, 1);
		for (int i = 0; i < 300 && !reader.pageReader.isLastPage(); i++) {
			tap(reader, 0.9f);
		}
		assertEquals(2, reader.pageReader.getChapterIndex());
		View next = reader.findViewById(R.id.read_next);
		touch(reader.pageView, reader.screenWidth, 0.9f, 0.2f);
		assertEquals(View.VISIBLE, next.getVisibility());
		assertEquals("Test Book", ((TextView) reader.findViewById(R.id.book_name)).getText().toString());
		Button skip = (Button) reader.findViewById(R.id.read_skip);
		assertEquals("More", skip.getText().toString());

		skip.performClick();
		Intent inApp = shadowOf(reader).getNextStartedActivity();
		assertEquals(AppcloudActivity.class.getName(), inApp.getComponent().getClassName());
		assertEquals(server.baseUrl() + "/more.html", inApp.getStringExtra(UrlUtil.EXTRA_URL));
		reader.findViewById(R.id.read_download).performClick();
		Intent view = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(server.baseUrl() + "/app.apk", view.getDataString());
		reader.linkButtonInfo = new PageEndAttibute(1, "More", "");
		skip.performClick();
		assertEquals("地址为空", ShadowToast.getTextOfLatestToast());

		touch(next, reader.screenWidth, 0.2f, 0.9f);
		waitFor(() -> next.getVisibility() == View.GONE && reader.pageView.getVisibility() == View.VISIBLE);
	}
}
