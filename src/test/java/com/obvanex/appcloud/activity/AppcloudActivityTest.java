package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.layout.UrlFilter;
import com.obvanex.appcloud.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppcloudActivityTest {

	private static AppcloudActivity start(String url) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppcloudActivity.class);
		if (url != null) {
			intent.putExtra(UrlUtil.EXTRA_URL, url);
		}
		return Robolectric.buildActivity(AppcloudActivity.class, intent).setup().get();
	}

	/** A drag on the web view by (dx, dy), quick enough to fling. */
	private static void drag(AppcloudWebview webview, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		webview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
		webview.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100 + dx / 2, 300 + dy / 2, 0));
		webview.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100 + dx, 300 + dy, 0));
	}

	@Test
	public void opensTheHomePageOrTheGivenUrlWithTheLoadingRing() {
		AppcloudActivity shell = start(null);
		assertEquals(shell.getString(R.string.home_url), shadowOf(shell.uiManager.webview).getLastLoadedUrl());

		shell = start("http://127.0.0.1/page.html");
		AppcloudWebview webview = shell.uiManager.webview;
		assertEquals("http://127.0.0.1/page.html", shadowOf(webview).getLastLoadedUrl());
		webview.getChromeClient().onProgressChanged(webview, 40);
		assertEquals(View.VISIBLE, shell.uiManager.loadingView.getVisibility());
		assertEquals(40, shell.uiManager.loadingView.getProgress());
		webview.getChromeClient().onProgressChanged(webview, 100);
		assertEquals(View.GONE, shell.uiManager.loadingView.getVisibility());
	}

	@Test
	public void urlsThatTheWebViewCannotShowAreDropped() {
		assertFalse(UrlFilter.isBlocked("https://a.b/c"));
		assertFalse(UrlFilter.isBlocked("javascript:go()"));
		assertFalse(UrlFilter.isBlocked("FILE:///x"));
		assertTrue(UrlFilter.isBlocked("tel:123"));
		assertTrue(UrlFilter.isBlocked("www.a.b"));

		AppcloudActivity shell = start("http://127.0.0.1/page.html");
		AppcloudWebview webview = shell.uiManager.webview;
		for (String url : new String[] {"tel:123", "ab", null}) {
			shell.uiManager.loadingView.setVisibility(View.VISIBLE);
			webview.loadUrl(url);
			assertEquals(View.GONE, shell.uiManager.loadingView.getVisibility());
		}
		assertEquals("http://127.0.0.1/page.html", webview.getCurrentUrl());
		assertEquals("http://127.0.0.1/page.html", shadowOf(webview).getLastLoadedUrl());

		webview.destroy();
		webview.loadUrl("http://127.0.0.1/other.html");
		webview.reload();
		assertEquals("http://127.0.0.1/page.html", shadowOf(webview).getLastLoadedUrl());
		assertEquals(0, shadowOf(webview).getReloadInvocations());
	}

	@Test
	public void horizontalSwipesGoThroughTheHistory() {
		AppcloudActivity shell = start("http://127.0.0.1/one.html");
		AppcloudWebview webview = shell.uiManager.webview;
		ShadowWebView shadow = shadowOf(webview);
		shadow.pushEntryToHistory("http://127.0.0.1/one.html");
		shadow.pushEntryToHistory("http://127.0.0.1/two.html");
		drag(webview, 160, 10);
		assertEquals(1, shadow.getGoBackInvocations());
		drag(webview, -160, 10);
		assertEquals(1, shadow.getGoForwardInvocations());

		drag(webview, 10, 160);
		drag(webview, 0, 0);
		webview.setTouchEnabled(false);
		drag(webview, 160, 10);
		assertEquals(1, shadow.getGoBackInvocations());
		assertEquals(1, shadow.getGoForwardInvocations());
	}
}
