/*
 * Checks that Analytics.getRemoteText falls back from dataPath1 to the second data path, and that
 * it returns "fail33" when neither path answers. In the first test dataPath1 points at a loopback
 * address on port 1 while the local test server runs, so the text that comes back must be the
 * second path's reply, which names dataPath1.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	@Test
	public void theTextFetchFallsBackToTheSecondDataPath() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// The path is committed before the fetch, so getRemoteText reads the unreachable value
		// rather than a default.
		app.prefs.edit().putString("dataPath1", "http://127.0.0.1:1/").commit();
		HttpServer server = Host.startServer();
		try {
			assertTrue(Analytics.getRemoteText(app, app.prefs, "config3.txt", 3000).contains("dataPath1::"));
		} finally {
			// Stopping in finally frees the server even when the assertion fails, so later tests
			// can start their own.
			server.stop(0);
		}
	}

	@Test
	public void theTextFetchFailsWhenEveryDataPathIsUnreachable() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.prefs.edit().putString("dataPath1", "http://127.0.0.1:1/").putString("dataPath2", "http://127.0.0.1:1/").commit();
		// No server is started here and both paths are the same unreachable address, so the only
		// way the fetch can end is with its failure string.
		assertEquals("fail33", Analytics.getRemoteText(app, app.prefs, "config3.txt", 3000));
	}
}
