/*
 * Checks the menu's news panel, ad banner, paid state and offer walls for a returning user, with a
 * local content server. The UI tests build Menu, let time pass with Host.run and poll until a
 * condition holds, then read views, recorded Intents and app.prefs; config values are written into
 * the prefs first. NewsItem parsing and AppHelper.pickAdNetwork are called directly against chosen
 * prefs.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/** The news panel, the ad banner, the offer walls and the paid check. */
@RunWith(RobolectricTestRunner.class)
public class NewsAdsTest {
	private HttpServer server;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		server = Host.device(false);
		app = Host.returningUser();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String newsText(Menu menu) {
		return ((TextView) menu.findViewById(R.id.textViewNews)).getText().toString();
	}

	@Test
	public void newsPanelShowsTheServerNewsInTurnWithIconsAndATapOpensItsLink() throws Exception {
		Map<String, String> links = new HashMap<>(); // text -> link, from the server's news file
		for (String line : Files.readAllLines(new File("stubs/content/news.txt").toPath())) {
			// Skips # lines; in each '::' line, field 3 is the shown text and field 1 the link it
			// opens.
			if (!line.startsWith("#")) links.put(line.split("::")[3], line.split("::")[1]);
		}
		app.prefs.edit().putInt("newsRefreshRate", 0).commit(); // a config value: the shortest turns
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Host.run(100);
		View icon = menu.findViewById(R.id.newsLLTrvHolder); // shown when the item's icon is on the device
		String first = "";
		// Polls for up to 10 s until the panel shows a known item and its icon view is visible.
		for (int i = 0; i < 100 && !(links.containsKey(first) && icon.getVisibility() == View.VISIBLE); i++) {
			Host.run(100);
			first = newsText(menu);
		}
		assertTrue(first, links.containsKey(first));
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.newsMinimizer).getVisibility()); // unpaid
		String shown = first;
		// Waits up to 30 s for the panel to move on to another item.
		for (int i = 0; i < 120 && shown.equals(first); i++) {
			Host.run(250);
			shown = newsText(menu);
		}
		assertTrue(shown, !shown.equals(first) && links.containsKey(shown));
		assertEquals(View.VISIBLE, icon.getVisibility());
		// Read again just before the tap, so the expected link matches the item showing at that
		// moment.
		shown = newsText(menu);
		menu.findViewById(R.id.newsClickableLL).performClick();
		assertEquals(links.get(shown), MenuPopupsTest.next(menu).getDataString());
	}

	@Test
	public void newsLineParsing() {
		TreeSet<String> bundled = new TreeSet<>();
		// The fields are key::url::package::text::priority, with an optional condition after them.
		NewsItem app1 = new NewsItem(app, app.prefs, "news_app1.png::market://details?id=com.example.shipquiz::com.example.shipquiz::Name That Warship::8", bundled, "en");
		assertEquals("news_app1.png|market://details?id=com.example.shipquiz|com.example.shipquiz|Name That Warship|8|true|8.0",
				app1.key + "|" + app1.url + "|" + app1.packageName + "|" + app1.text + "|" + app1.priority + "|" + app1.hasImage + "|" + app1.weight);
		assertFalse(app1.isAvailable()); // its icon is not on the device yet
		// A key of none means no image; a url or package of none becomes empty, and the escaped
		// line break in the text becomes a real newline; with no image, the item is available.
		NewsItem plain = new NewsItem(app, app.prefs, "none::none::none::Two\\\\nlines::2", bundled, "en");
		assertEquals("||Two\nlines|false|2.0|true", plain.url + "|" + plain.packageName + "|" + plain.text + "|" + plain.hasImage + "|" + plain.weight + "|" + plain.isAvailable());
		// The lang!=en condition zeroes the weight for English and keeps priority 5 for German.
		assertEquals(0f, new NewsItem(app, app.prefs, "none::none::none::Nur Deutsch::5::lang!=en", bundled, "en").weight, 0f);
		assertEquals(5f, new NewsItem(app, app.prefs, "none::none::none::Nur Deutsch::5::lang!=en", bundled, "de").weight, 0f);
		// A priority that is not a number gives weight 0.
		assertEquals(0f, new NewsItem(app, app.prefs, "none::none::none::no priority::high", bundled, "en").weight, 0f);
		app.prefs.edit().putInt("com.example.shipquizClickCount", 3).commit();
		// 3 recorded clicks for the package divide the weight by (3 + 1)^0.65 ≈ 2.46, so priority
		// 8 becomes about 3.25.
		assertEquals(8 / Math.pow(4, 0.65), new NewsItem(app, app.prefs, "x.png::u::com.example.shipquiz::t::8", bundled, "en").weight, 0.01);
	}

	@Test
	public void unpaidTheBannerShowsInMenuAndGallery() throws Exception {
		// Nothing sets the paid flag, so the banner is in both the menu and the gallery built from
		// its Intent.
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Host.run(100);
		assertTrue(MenuPopupsTest.hasBanner(menu.findViewById(R.id.adHolder)));
		menu.findViewById(R.id.searchButton).performClick();
		GalleryAct gallery = Robolectric.buildActivity(GalleryAct.class, MenuPopupsTest.next(menu)).setup().get();
		assertTrue(MenuPopupsTest.hasBanner(gallery.findViewById(R.id.adHolder)));
	}

	@Test
	public void paidTheBannerGoesAndTheNewsCanBeFolded() throws Exception {
		// the test sets the paid flag; the key check ran today (it runs once a day), so it leaves the flag alone
		app.prefs.edit().putBoolean(AppHelper.isPaidVersionKey, true).putLong("timeOfInstalledAppsUpdate", System.currentTimeMillis()).commit();
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		// Gives the menu 1.5 s to hide the banner and show the fold button.
		Host.run(1500);
		assertEquals(View.GONE, menu.findViewById(R.id.adHolder).getVisibility());
		View minimizer = menu.findViewById(R.id.newsMinimizer);
		assertEquals(View.VISIBLE, minimizer.getVisibility());
		// Folding saves newsIsShowing as false and hides the news text; a second tap shows it
		// again.
		minimizer.performClick();
		assertFalse(app.prefs.getBoolean("newsIsShowing", true));
		assertEquals(View.GONE, menu.findViewById(R.id.textViewNews).getVisibility());
		minimizer.performClick();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.textViewNews).getVisibility());
	}

	@Test
	public void paidKeyCheckFindsNoKeyAppSoTheAppStaysUnpaid() throws Exception {
		// With no recent timeOfInstalledAppsUpdate, the key check runs, finds no key app and
		// clears the flag.
		app.prefs.edit().putBoolean(AppHelper.isPaidVersionKey, true).commit();
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Host.run(100);
		// The flag still holds at first, so there is no banner yet.
		assertEquals(View.GONE, menu.findViewById(R.id.adHolder).getVisibility());
		// Polls for up to 40 rounds of 250 ms (10 s) for the check to clear the flag.
		for (int i = 0; i < 40 && app.prefs.getBoolean(AppHelper.isPaidVersionKey, true); i++) Host.run(250);
		assertFalse(app.prefs.getBoolean(AppHelper.isPaidVersionKey, true));
		Host.run(100);
		assertTrue(MenuPopupsTest.hasBanner(menu.findViewById(R.id.adHolder)));
	}

	@Test
	public void offerWallIsOfferedWhenTheMenuOpensAndOnBack() throws Exception {
		app.prefs.edit().putFloat("appbrain_open_perc1", 1f).commit(); // config values
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Host.run(100);
		assertTrue(app.prefs.getLong("timeOfAppbrainLastShow") > 0); // AppBrain's wall was shown
		app.prefs.edit().putFloat("appbrain_close_perc1", 1f).putFloat("appbrain_perc", 0f).putFloat("mobilecore_perc", 1f)
				.putLong("timeOfAppbrainLastShow", 0).commit();
		// On back, with appbrain_perc at 0 and mobilecore_perc at 1, the close chance picks the
		// other wall, and the menu still finishes.
		menu.onBackPressed();
		Host.run(100);
		assertTrue(app.prefs.getLong("timeOfAppbrainLastShow") > 0); // mobileCore's wall was shown
		assertTrue(menu.isFinishing());
	}

	@Test
	public void offerWallChoice() {
		PrefsStore prefs = app.prefs;
		long now = System.currentTimeMillis();
		for (int i = 0; i < 20; i++) assertNull(AppHelper.pickAdNetwork("open", app)); // no config: never
		prefs.edit().putFloat("appbrain_open_perc1", 1f).commit();
		assertEquals("appbrain", AppHelper.pickAdNetwork("open", app));
		assertNull(AppHelper.pickAdNetwork("close", app)); // the close chance is its own
		prefs.edit().putLong("timeOfAppbrainLastShow", now - 100000L).commit(); // under the short gap (150 s)
		assertNull(AppHelper.pickAdNetwork("open", app));
		prefs.edit().putFloat("appbrain_open_perc1", -0.5f).putFloat("appbrain_open_perc2", 1f).putLong("timeOfAppbrainLastShow", now - 200000L).commit();
		assertNull(AppHelper.pickAdNetwork("open", app)); // the second chance needs the long gap (1500 s)
		prefs.edit().putLong("timeOfAppbrainLastShow", now - 1600000L).commit();
		// Past the long gap, at 1600 s, the second chance picks appbrain.
		assertEquals("appbrain", AppHelper.pickAdNetwork("open", app));
		prefs.edit().putFloat("appbrain_close_perc1", 1f).putFloat("appbrain_perc", 0f).putFloat("mobilecore_perc", 1f).commit();
		// With appbrain_perc at 0 and mobilecore_perc at 1, the close choice goes to mobilecore.
		assertEquals("mobilecore", AppHelper.pickAdNetwork("close", app));
		// GameSettings keeps its mode in static state that outlives the test, so the mode is saved
		// here and put back afterwards.
		GameSettings.Mode mode = GameSettings.getMode();
		GameSettings.setMode(GameSettings.Mode.CHALLENGE);
		assertNull(AppHelper.pickAdNetwork("close", app)); // no walls in a challenge
		GameSettings.setMode(mode);
		prefs.edit().putBoolean(AppHelper.isPaidVersionKey, true).commit();
		// The paid flag turns off the close wall even with its config still set.
		assertNull(AppHelper.pickAdNetwork("close", app));
	}
}
