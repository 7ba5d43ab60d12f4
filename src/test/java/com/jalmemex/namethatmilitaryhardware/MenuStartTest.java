/*
 * Starts Menu as on a first run, with a local content server, Wi-Fi and storage from Host but no
 * seeded prefs, and lets 12 s pass so that the server sync and news can finish. It then checks the
 * four button labels, the empty scores, the server address stored for data and images, a news line
 * taken from the stored news, an open dialog, and the rankings refresh time.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuStartTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.device(false);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void menuStartsSyncsWithTheServerAndShowsNews() throws Exception {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		// 240 steps, each giving 50 ms of looper time and 50 ms of sleep.
		Host.run(12000);

		assertEquals("Play", ((Button) menu.findViewById(R.id.startButton)).getText().toString());
		assertEquals("Gallery", ((Button) menu.findViewById(R.id.searchButton)).getText().toString());
		assertEquals("More", ((Button) menu.findViewById(R.id.showScoresButton)).getText().toString());
		assertEquals("Menu", ((Button) menu.findViewById(R.id.showMenuButton)).getText().toString());
		for (int id : new int[] {R.id.textViewScore1, R.id.textViewScore2, R.id.textViewScore3}) {
			// No game has been played, so each score line ends in --.
			assertTrue(((TextView) menu.findViewById(id)).getText().toString().endsWith("--"));
		}
		PrefsStore prefs = ((MyApp) menu.getApplication()).prefs;
		assertEquals("http://127.0.0.1:8089/", prefs.getString("dataPath1", ""));
		assertEquals("http://127.0.0.1:8089/", prefs.getString("imagePath1", ""));
		String news = ((TextView) menu.findViewById(R.id.textViewNews)).getText().toString();
		// The shown news must be one '::'-delimited field of the stored news string.
		assertTrue(news.length() > 0 && prefs.getString("news", "").contains("::" + news + "::"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(prefs.getLong("lastTimeRankingsRefreshed") > 0); // never refreshed, so stale
	}
}
