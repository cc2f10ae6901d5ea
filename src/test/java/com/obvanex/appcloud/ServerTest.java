package com.obvanex.appcloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.AppServer;

/** Tests whose screens talk to the stand-in server, serving the test's folder. */
public abstract class ServerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected AppServer server;

	@Before
	public void startServer() throws IOException {
		server = AppServer.start(folder.getRoot().toPath(), 0);
	}

	@After
	public void stopServer() throws IOException {
		server.stop();
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		}
	}
}
