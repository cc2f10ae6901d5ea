/*
 * Draws a dimmed overlay everywhere except a centred square crop frame.
 */
package com.obvanex.appcloud.core.appui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The crop frame over the picture: the square from 10% to 90% of the width, centred on the height, as
 * CropPictureActivity cuts it out; the area outside it is dimmed.
 */
public class CropView extends View {
	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Width 1000 and height 1600 give left 100 and side 800, so the clear square runs from x
		// 100 to 900 and from y 400 to 1200.
		int left = (int) (width * 0.1);
		int side = (int) (width * 0.8);
		canvas.save();
		canvas.clipOutRect(left, (height - side) / 2, width - left, (side + height) / 2);
		canvas.drawColor(0x99000000);
		canvas.restore();
	}
}
