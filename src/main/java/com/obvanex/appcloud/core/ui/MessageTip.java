/*
 * Shows text as a toast.
 */
package com.obvanex.appcloud.core.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message over the screen.
 */
public class MessageTip {
	private final Context context;

	public MessageTip(Context context) {
		this.context = context;
	}

	public void show(String text, int milliseconds) {
		// A toast has only two lengths: above 2000 ms picks the long one, anything else the short
		// one.
		Toast.makeText(context, text, milliseconds > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
