package com.obvanex.appcloud.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obvanex.appcloud.ServerTest;
import com.obvanex.appcloud.app_diy2122.R;
import com.obvanex.appcloud.util.AppUtil;
import com.obvanex.appcloud.util.StorageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest extends ServerTest {

	@Test
	public void downloadsThePackageWithProgressAndHandsItToTheInstaller() throws IOException {
		byte[] apk = new byte[300 * 1024];
		new Random(1).nextBytes(apk);
		Files.write(new File(folder.getRoot(), "app.apk").toPath(), apk);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadDialog.class)
				.putExtra("url", server.baseUrl() + "/app.apk").putExtra("fileName", "update.apk").putExtra("fileSize", "300KB");
		DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, intent).setup().get();
		assertEquals("安装包大小300KB", ((TextView) dialog.findViewById(R.id.tv_filesize)).getText().toString());
		assertEquals("down_update.apk", AppUtil.pendingDownload);

		waitFor(() -> shadowOf(dialog).peekNextStartedActivity() != null);
		assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_progress)).getText().toString());
		assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress_bar)).getProgress());
		File file = new File(StorageUtil.getDirPath(dialog, StorageUtil.DEFAULT_DIR) + "update.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent install = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
	}
}
