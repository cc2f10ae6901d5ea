package com.obvanex.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obvanex.appcloud.activity.AppcloudActivity;
import com.obvanex.appcloud.util.UrlUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the manifest's launcher activity, opening the URL given as
 * -Durl=... (else the home page), made visible; prints what its web view loaded. Not in the default test run:
 * mvn -q test -Dtest=StartApp -Durl=http://127.0.0.1:8080/index.html
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws ClassNotFoundException {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (System.getProperty("url") != null) {
			launch.putExtra(UrlUtil.EXTRA_URL, System.getProperty("url"));
		}
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		AppcloudActivity shell = (AppcloudActivity) Robolectric.buildActivity(launcher, launch).setup().visible().get();
		System.out.println("loaded: " + shadowOf(shell.uiManager.webview).getLastLoadedUrl());
	}
}
