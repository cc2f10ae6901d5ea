package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obvanex.appcloud.ServerTest;
import com.obvanex.appcloud.app_diy2122.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CropPictureActivityTest extends ServerTest {

	/** A 200 x 100 picture, all green, opened in the crop screen. */
	private CropPictureActivity open() throws IOException {
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		File file = new File(folder.getRoot(), "picture.png");
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropPictureActivity.class)
				.setData(Uri.fromFile(file)).putExtra("requesturl", server.baseUrl());
		return Robolectric.buildActivity(CropPictureActivity.class, intent).setup().get();
	}

	private static float[] matrix(CropPictureActivity crop) {
		float[] values = new float[9];
		crop.imageView.getImageMatrix().getValues(values);
		return values;
	}

	private static MotionEvent event(long time, int action, float[][] points) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
		for (int i = 0; i < points.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[i][0];
			coords[i].y = points[i][1];
		}
		return MotionEvent.obtain(time, time, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void drag(CropPictureActivity crop, float dx) {
		long now = SystemClock.uptimeMillis();
		crop.imageView.dispatchTouchEvent(event(now, MotionEvent.ACTION_DOWN, new float[][] {{100, 200}}));
		crop.imageView.dispatchTouchEvent(event(now, MotionEvent.ACTION_MOVE, new float[][] {{100 + dx, 200}}));
		crop.imageView.dispatchTouchEvent(event(now, MotionEvent.ACTION_UP, new float[][] {{100 + dx, 200}}));
	}

	private Bitmap upload(CropPictureActivity crop) {
		crop.sureButton.performClick();
		assertTrue(crop.progressDialog.isShowing());
		waitFor(crop::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
		assertTrue(shadowOf(crop).getResultIntent().getStringExtra("result").contains("\"name\":\"temp.jpg\""));
		return BitmapFactory.decodeFile(new File(folder.getRoot(), "temp.jpg").getPath());
	}

	@Test
	public void thePictureIsScaledToFitAndCentred() throws IOException {
		CropPictureActivity crop = open();
		float[] values = matrix(crop);
		float scale = Math.min(crop.displayMetrics.widthPixels / 200f, crop.displayMetrics.heightPixels / 100f);
		assertEquals(scale, values[Matrix.MSCALE_X], 0.001);
		assertEquals((crop.displayMetrics.widthPixels - 200 * scale) / 2, values[Matrix.MTRANS_X], 0.5);
		assertEquals((crop.displayMetrics.heightPixels - 100 * scale) / 2, values[Matrix.MTRANS_Y], 0.5);
	}

	@Test
	public void oneFingerMovesAndTwoFingersZoom() throws IOException {
		CropPictureActivity crop = open();
		float[] before = matrix(crop);
		drag(crop, 30);
		assertEquals(before[Matrix.MTRANS_X] + 30, matrix(crop)[Matrix.MTRANS_X], 0.01);

		long now = SystemClock.uptimeMillis();
		crop.imageView.dispatchTouchEvent(event(now, MotionEvent.ACTION_DOWN, new float[][] {{100, 200}}));
		crop.imageView.dispatchTouchEvent(event(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new float[][] {{100, 200}, {140, 200}}));
		crop.imageView.dispatchTouchEvent(event(now, MotionEvent.ACTION_MOVE, new float[][] {{80, 200}, {160, 200}}));
		assertEquals(before[Matrix.MSCALE_X] * 2, matrix(crop)[Matrix.MSCALE_X], 0.01);
	}

	@Test
	public void sureUploadsTheFramedPart() throws IOException {
		CropPictureActivity crop = open();
		Bitmap uploaded = upload(crop);
		assertEquals((int) (crop.findViewById(R.id.clipview).getWidth() * 0.8), uploaded.getWidth());
		assertTrue(uploaded.getHeight() < crop.displayMetrics.heightPixels);
		int centre = uploaded.getPixel(uploaded.getWidth() / 2, uploaded.getHeight() / 2);
		assertTrue(Color.green(centre) > 200 && Color.red(centre) < 60);
	}

	@Test
	public void aPictureOutsideTheFrameIsUploadedWhole() throws IOException {
		CropPictureActivity crop = open();
		drag(crop, 2000);
		Bitmap uploaded = upload(crop);
		assertEquals(200, uploaded.getWidth());
		assertEquals(100, uploaded.getHeight());
	}

	@Test
	public void aFailedUploadTakesTheProgressAway() throws IOException {
		CropPictureActivity crop = open();
		server.stop();
		crop.sureButton.performClick();
		waitFor(() -> !crop.progressDialog.isShowing());
		assertFalse(crop.isFinishing());
	}

	@Test
	public void backOrAPictureThatCannotBeOpenedClosesWithoutUploading() throws IOException {
		Intent missing = new Intent(RuntimeEnvironment.getApplication(), CropPictureActivity.class)
				.setData(Uri.fromFile(new File(folder.getRoot(), "missing.png"))).putExtra("requesturl", server.baseUrl());
		ActivityController<CropPictureActivity> unopened = Robolectric.buildActivity(CropPictureActivity.class, missing).setup();
		assertTrue(unopened.get().isFinishing());
		unopened.destroy();
		CropPictureActivity crop = open();
		crop.backButton.performClick();
		assertTrue(crop.isFinishing());
		crop = open();
		crop.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(crop.isFinishing());
		assertFalse(new File(folder.getRoot(), "temp.jpg").exists());
	}
}
