/*
 * Shows web pages in a JavaScript-enabled web view that keeps every link inside itself, with a
 * progress ring during loads. onCreate builds the screen through UIManager, then loads the
 * intent's URL or the home URL. Flings walk the page history, and LinkHandler loads links in place
 * or in a new instance of this activity. A cover-flow style in the intent adds a gallery over the
 * page, which onDestroy stops before the web view is destroyed.
 */
package com.obvanex.appcloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.core.appui.clazz.AppcloudWebview;
import com.obvanex.appcloud.core.appui.clazz.CoverFlowGallery;
import com.obvanex.appcloud.core.appui.clazz.LoadingSpinnerView;
import com.obvanex.appcloud.core.style.CoverFlowStyle;
import com.obvanex.appcloud.util.UrlUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web shell: a web view with a loading ring, swipes through its history and, when the intent carries a
 * cover-flow style (extra "coverflow"), a cover flow of albums.
 */
public class AppcloudActivity extends BaseActivity {
	public UIManager uiManager;
	public GestureDetector gestureDetector;
	public LinkHandler linkHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		linkHandler = new LinkHandler();
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (e1 == null) {
					return false;
				}
				// A finger that ends further right than it started goes back in history; any other
				// fling, a purely vertical one included, goes forward.
				if (e2.getRawX() > e1.getRawX()) {
					uiManager.webview.goBack();
				} else {
					uiManager.webview.goForward();
				}
				return true;
			}
		});
		// UIManager calls setContentView, so it has to be built before any view lookup; the fling
		// listener reads uiManager only when a fling arrives, by which time it is set.
		uiManager = new UIManager();
		String url = getIntent().getStringExtra(UrlUtil.EXTRA_URL);
		uiManager.webview.loadUrl(url != null ? url : getString(R.string.home_url));
	}

	@Override
	protected void onDestroy() {
		if (uiManager.coverFlow != null) {
			uiManager.coverFlow.stop();
		}
		uiManager.webview.destroy();
		super.onDestroy();
	}

	/** Builds the screen and holds its views. */
	public final class UIManager {
		public AppcloudWebview webview;
		public LoadingSpinnerView loadingView;
		public CoverFlowGallery coverFlow;

		UIManager() {
			setContentView(R.layout.main);
			webview = (AppcloudWebview) findViewById(R.id.webview);
			loadingView = (LoadingSpinnerView) findViewById(R.id.loading);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loading the URL here and returning true keeps every navigation in this web
					// view instead of handing it to another app.
					view.loadUrl(url);
					return true;
				}
			});
			webview.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int progress) {
					if (progress >= 100) {
						loadingView.hideLoadingBar();
					} else {
						loadingView.setVisibility(View.VISIBLE);
						loadingView.setProgress(progress);
					}
				}
			});
			String style = getIntent().getStringExtra("coverflow");
			if (style != null) {
				try {
					coverFlow = new CoverFlowGallery(AppcloudActivity.this, new CoverFlowStyle(new JSONObject(style)));
					RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
					root.addView(coverFlow);
					root.addView(coverFlow.mAlbumName);
					root.addView(coverFlow.mAlbumTime);
				} catch (JSONException e) {
					// A malformed style leaves coverFlow null, so the page shows without it and
					// onDestroy skips stopping it.
					e.printStackTrace();
				}
			}
		}
	}

	/** Opens a link in the web view, or with a target in a new shell. */
	public final class LinkHandler {
		public void open(String href, String target) {
			// Any non-empty target, whatever its value, opens the link in a new instance of this
			// activity, which loads it from the URL extra in onCreate.
			if (target == null || target.length() == 0) {
				uiManager.webview.loadUrl(href);
				return;
			}
			Intent intent = new Intent(AppcloudActivity.this, AppcloudActivity.class);
			intent.putExtra(UrlUtil.EXTRA_URL, href);
			startActivity(intent);
		}
	}
}
