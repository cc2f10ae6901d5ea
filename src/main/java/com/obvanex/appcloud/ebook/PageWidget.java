/*
 * Animates a sliding page turn between two bitmaps given by setBitmaps: current is drawn shifted
 * by offset over next, which is uncovered as it slides. The caller starts a drag with calcCorner
 * and feeds touch events to handleTouchEvent. On release the turn plays to the screen edge, after
 * which next becomes current.
 */
package com.obvanex.appcloud.ebook;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the current page; a turn slides it off, to the left going forward and to the right going back,
 * uncovering the next page.
 */
public class PageWidget extends View {
	private Bitmap current;
	private Bitmap next;
	private int screenWidth;
	private float downX;
	private boolean dragToRight;
	private boolean turning;
	/** How far the current page has slid. */
	private float offset;
	private ValueAnimator animator;

	public PageWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScreen(int width, int height) {
		screenWidth = width;
	}

	public void setBitmaps(Bitmap current, Bitmap next) {
		this.current = current;
		this.next = next;
	}

	/** Notes where a drag starts: on the left half it turns back. */
	public void calcCorner(float x, float y) {
		downX = x;
		// While screenWidth is still 0, before setScreen, no touch inside the view counts as the
		// left half, so every drag turns forward.
		dragToRight = x < screenWidth / 2;
		turning = true;
	}

	public boolean isDragToRight() {
		return dragToRight;
	}

	/** Ends a running turn at once. */
	public void abortAnimation() {
		if (animator != null) {
			// end() jumps to the final value and runs onAnimationEnd, so an aborted turn
			// completes, with next becoming current, rather than being undone.
			animator.end();
		}
	}

	/** Completes the turn over ms milliseconds. */
	public void playAnimation(int ms) {
		abortAnimation();
		// Animates from wherever the finger left the page; the abort above completes any turn
		// still running first.
		animator = ValueAnimator.ofFloat(offset, dragToRight ? screenWidth : -screenWidth).setDuration(ms);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				offset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
				turning = false;
				offset = 0;
				current = next;
				invalidate();
			}
		});
		animator.start();
	}

	/** The page follows the finger, and the turn completes on release. */
	public boolean handleTouchEvent(MotionEvent e) {
		if (e.getAction() == MotionEvent.ACTION_MOVE && turning) {
			float dx = e.getX() - downX;
			// Dragging against the turn's direction holds the page at 0 instead of sliding it the
			// other way.
			offset = dragToRight ? Math.max(0, dx) : Math.min(0, dx);
			invalidate();
		} else if (e.getAction() == MotionEvent.ACTION_UP && turning) {
			playAnimation(300);
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// next is drawn only while the page is displaced, since at rest current covers it.
		if (offset != 0 && next != null) {
			canvas.drawBitmap(next, 0, 0, null);
		}
		if (current != null) {
			canvas.drawBitmap(current, offset, 0, null);
		}
	}
}
