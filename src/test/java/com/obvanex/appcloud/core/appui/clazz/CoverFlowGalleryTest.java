package com.obvanex.appcloud.core.appui.clazz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.os.Looper;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.obvanex.appcloud.ServerTest;
import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.DensityUtil;
import com.obvanex.appcloud.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CoverFlowGalleryTest extends ServerTest {

	private AppcloudActivity start(boolean show, int itemSize) throws JSONException, IOException {
		Bitmap cover = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(folder.getRoot(), "cover.png"));
		cover.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		JSONArray items = new JSONArray();
		for (int i = 0; i < 3; i++) {
			items.put(new JSONObject().put("image", server.baseUrl() + "/cover.png").put("albumName", "Album " + i)
					.put("publishTime", "2026-0" + (i + 1)).put("href", "http://127.0.0.1/album" + i + ".html")
					.put("target", i == 2 ? "_blank" : ""));
		}
		JSONObject style = new JSONObject().put("showCoverFlow", show).put("selectedIndex", 1)
				.put("itemWidth", itemSize).put("itemHeight", itemSize).put("items", items);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppcloudActivity.class)
				.putExtra(UrlUtil.EXTRA_URL, "http://127.0.0.1/index.html").putExtra("coverflow", style.toString());
		AppcloudActivity shell = Robolectric.buildActivity(AppcloudActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shell;
	}

	/** The angle that the gallery turns child by, read off its camera. */
	private static float rotation(CoverFlowGallery gallery, View child) throws ReflectiveOperationException {
		final float[] angle = new float[1];
		Field camera = CoverFlowGallery.class.getDeclaredField("mCamera");
		camera.setAccessible(true);
		camera.set(gallery, new Camera() {
			@Override
			public void rotateY(float deg) {
				angle[0] = deg;
			}
		});
		assertTrue(gallery.getChildStaticTransformation(child, new Transformation()));
		return angle[0];
	}

	@Test
	public void showsTheAlbumsTiltedAroundTheSelectedOne() throws Exception {
		AppcloudActivity shell = start(true, 80);
		CoverFlowGallery gallery = shell.uiManager.coverFlow;
		assertEquals(View.VISIBLE, gallery.getVisibility());
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals("Album 1", gallery.mAlbumName.getText().toString());
		assertEquals("2026-02", gallery.mAlbumTime.getText().toString());
		View selected = gallery.getSelectedView();
		waitFor(() -> ((ImageView) selected).getDrawable() != null);
		assertEquals(0, rotation(gallery, selected), 1e-6);
		float left = rotation(gallery, gallery.getChildAt(gallery.indexOfChild(selected) - 1));
		float right = rotation(gallery, gallery.getChildAt(gallery.indexOfChild(selected) + 1));
		assertTrue(left > 0 && left <= 70);
		assertEquals(-left, right, 1e-6);

		gallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Album 2", gallery.mAlbumName.getText().toString());
		assertEquals("2026-03", gallery.mAlbumTime.getText().toString());
	}

	@Test
	public void tappingTheSelectedAlbumOpensItsLink() throws Exception {
		AppcloudActivity shell = start(true, 80);
		CoverFlowGallery gallery = shell.uiManager.coverFlow;
		gallery.performItemClick(gallery.getSelectedView(), 1, 1);
		assertEquals("http://127.0.0.1/album1.html", shadowOf(shell.uiManager.webview).getLastLoadedUrl());

		gallery.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		gallery.performItemClick(gallery.getSelectedView(), 2, 2);
		Intent opened = shadowOf(shell).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals("http://127.0.0.1/album2.html", opened.getStringExtra(UrlUtil.EXTRA_URL));
	}

	@Test
	public void aHiddenStyleHidesAllAndSizeZeroFallsBackTo300dp() throws Exception {
		CoverFlowGallery gallery = start(false, 0).uiManager.coverFlow;
		assertEquals(View.GONE, gallery.getVisibility());
		assertEquals(View.GONE, gallery.mAlbumName.getVisibility());
		assertEquals(View.GONE, gallery.mAlbumTime.getVisibility());
		assertEquals(DensityUtil.dip2px(300), gallery.mStyle.itemWidth);
		assertEquals(DensityUtil.dip2px(300), gallery.mStyle.itemHeight);
	}
}
