/*
 * Tests PageReader paging against generated files of numbered lines, under Robolectric so that it
 * has an application context. Each test opens a fresh reader through the helper, pages with
 * nextPage and prePage, and checks the edge flags and the byte offset that getBufBegin reports.
 */
package com.obvanex.appcloud.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PageReaderTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes lines of the form "line i\n" to a new temporary file. It sets the start offset before
	 * openBook, so the book opens at that saved place.
	 */
	private PageReader open(int lines, int bufBegin) throws IOException {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			text.append("line ").append(i).append('\n');
		}
		File file = folder.newFile();
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		PageReader reader = new PageReader(RuntimeEnvironment.getApplication(), 320, 480);
		reader.setBufBegin(bufBegin);
		reader.openBook(file.getPath(), "title");
		return reader;
	}

	@Test
	public void theEdgesAreMetOnlyWhenAMoveFindsNothing() throws IOException {
		// Two short lines are expected to fit on one 320x480 page, so the first forward move finds
		// nothing and marks the last page.
		PageReader reader = open(2, 0);
		reader.nextPage();
		assertTrue(reader.isLastPage());
		reader.prePage();
		assertTrue(reader.isFirstPage());

		reader = open(200, 0);
		reader.nextPage();
		assertFalse(reader.isLastPage());
		reader.prePage();
		assertFalse(reader.isFirstPage());
		assertEquals(0, reader.getBufBegin());
		// The 100-move cap stops the loop if the end is never flagged.
		for (int i = 0; i < 100 && !reader.isLastPage(); i++) {
			reader.nextPage();
		}
		reader.prePage();
		assertFalse(reader.isLastPage());
	}

	@Test
	public void aSavedPlaceOpensItsPageAndResetStaysThere() throws IOException {
		PageReader reader = open(200, 0);
		reader.nextPage();
		reader.nextPage();
		int third = reader.getBufBegin();
		reader.nextPage();
		int fourth = reader.getBufBegin();

		// Opening three bytes into the third page is expected to count as that page, so the next
		// move lands exactly on the fourth.
		reader = open(200, third + 3);
		reader.nextPage();
		assertEquals(fourth, reader.getBufBegin());
		reader.setScreenSize(480, 320);
		reader.reset();
		reader.nextPage();
		assertEquals(fourth, reader.getBufBegin());
		reader.nextPage();
		assertTrue(reader.getBufBegin() > fourth);
	}

	@Test
	public void textSizeStaysWithinItsBoundsAndKeepsThePlace() throws IOException {
		PageReader reader = open(200, 0);
		for (int i = 0; i < 5; i++) {
			reader.nextPage();
		}
		int place = reader.getBufBegin();
		// Forty increments are meant to push the size to its upper bound.
		for (int i = 0; i < 40; i++) {
			reader.changeTextSize(true);
		}
		int largest = reader.getTextSize();
		reader.changeTextSize(true);
		assertEquals(largest, reader.getTextSize());
		reader.prePage();
		reader.nextPage();
		// This allows the page start to move back after the resize, but not past half the saved
		// offset.
		assertTrue(reader.getBufBegin() <= place && reader.getBufBegin() > place / 2);
	}
}
