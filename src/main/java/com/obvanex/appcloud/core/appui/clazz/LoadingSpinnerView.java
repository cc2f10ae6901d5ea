/*
 * Draws a circular progress indicator: a full track ring, a progress arc starting at the bottom
 * and sweeping clockwise, and a bold percentage in the middle. Progress goes through synchronized
 * accessors, each accepted change calls invalidate, and onDraw recomputes the geometry from the
 * current width.
 */
package com.obvanex.appcloud.core.appui.clazz;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class LoadingSpinnerView extends View {
    public LoadingSpinnerView(Context context) {
        this(context, null);
    }

    public LoadingSpinnerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingSpinnerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        paint = new Paint();
        resources = context.getResources();
        paint.setAntiAlias(true);
        // Three density-independent pixels rounded to the nearest pixel; at density 2.0 this is
        // (int) 6.5 = 6.
        strokeWidth = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5f);
        trackColor = Color.BLACK;
        progressColor = Color.WHITE;
        textColor = Color.BLACK;
        // Passed straight to Paint.setTextSize, so it means 15 pixels, not scaled by density.
        textSize = 15;
    }

    private final Paint paint;
    private final Context context;
    private Resources resources;
    private int max = 100;
    private int progress = 0;
    private int strokeWidth;
    private int trackColor;
    private int progressColor;
    private int textColor;
    private int textSize;
    private String percentText;

    public final synchronized int getMax() {
        return max;
    }

    public final synchronized void setProgress(int progress) {
        // Values outside 0..max are ignored, keeping the previous progress and skipping the
        // redraw.
        if (progress < 0 || progress > max) {
            return;
        }
        this.progress = progress;
        invalidate();
    }

    public final synchronized int getProgress() {
        return progress;
    }

    public final void hideLoadingBar() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both center coordinates come from the width, so the drawing assumes a square view. The
        // radius is pulled in by half the stroke so the ring stays inside the bounds: width 100
        // with stroke 6 gives center (50, 50) and radius 47.
        int ox = getWidth() / 2;
        int oy = ox;
        int radius = ox - strokeWidth / 2;

        // Background
        paint.setStyle(Style.STROKE);
        paint.setColor(trackColor);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(ox, oy, radius, paint);
        RectF rect = new RectF(ox - radius, oy - radius, ox + radius, oy
                + radius);

        // Progress
        paint.setColor(progressColor);
        // Integer arithmetic: progress 25 of 100 sweeps 90 degrees.
        canvas.drawArc(rect, 90, progress * 360 / max, false, paint);

        // Text
        paint.setStyle(Style.FILL);
        paint.setColor(textColor);
        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Also integer division, so 2 of 3 shows "66%".
        percentText = progress * 100 / max + "%";
        float textWidth = paint.measureText(percentText);
        canvas.drawText(percentText, ox - textWidth / 2, oy + textSize / 2, paint);

        super.onDraw(canvas);
    }

}
