/*
 * Drives the menu's popups under Robolectric for a returning user. Each test starts a local server
 * with Wi-Fi and storage, marks the welcome as seen and the network as wifi, then opens Menu and
 * works its popup buttons, options items and back key. Results are read from the Intents the
 * activities record, from the app's prefs and from the latest dialog, so the order of clicks and
 * reads matters. Rules that answer at random, such as AppHelper.shouldBugUser, are called directly
 * many times. next and hasBanner are shared with NewsAdsTest.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.mopub.mobileads.MoPubView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The menu's popups and side screens, the rate popup, the options menu, leaving the app and screenshot mode. */
@RunWith(RobolectricTestRunner.class)
public class MenuPopupsTest {
	/**
	 * One day in milliseconds (86,400,000), used to check how far the rate popup pushes its next
	 * ask.
	 */
	private static final long DAY = 24 * 3600 * 1000L;
	private HttpServer server;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		server = Host.device(false);
		// Marks the welcome as seen and the network as wifi before any activity is built.
		app = Host.returningUser();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/**
	 * Takes the next recorded started Intent off the activity's queue, so each call returns a
	 * newer one, or null when none is left.
	 */
	static Intent next(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	private static Intent inner(Intent chooser) {
		// Share and e-mail Intents go through a chooser; this checks that and returns the Intent
		// the chooser wraps.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static void click(Dialog dialog, int id) throws Exception {
		dialog.findViewById(id).performClick();
		// The 100 ms wait lets the click's dialogs and handlers run.
		Host.run(100);
	}

	/** Whether an ad holder holds the banner (an AdContainer with the MoPub banner stand-in). */
	static boolean hasBanner(View holder) {
		// True only for exactly one child whose first child is a MoPubView; if that child is not a
		// ViewGroup, this throws ClassCastException.
		return ((ViewGroup) holder).getChildCount() == 1 && ((ViewGroup) ((ViewGroup) holder).getChildAt(0)).getChildAt(0) instanceof MoPubView;
	}

	@Test
	public void menuPopupOpensMoreAppsSettingsShareContactAndRate() throws Exception {
		// Share links from the stubs, so the share button is shown.
		app.prefs.edit().putString("shareUrls", new String(Files.readAllBytes(new File("stubs/content/share.txt").toPath()))).commit();
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		for (int i = 0; i < 100 && !new File(app.getFilesDir(), "news_app2.png").exists(); i++) Host.run(100); // news icons from the server
		Host.run(200);
		menu.findViewById(R.id.showMenuButton).performClick();
		Host.run(100);
		Dialog popup = ShadowDialog.getLatestDialog();

		click(popup, R.id.menuButtonMoreApps);
		// MoreApps is built from the Intent the popup's button recorded.
		MoreApps moreApps = Robolectric.buildActivity(MoreApps.class, next(menu)).setup().get();
		ListView apps = moreApps.findViewById(R.id.listViewMoreApps);
		// The list holds three apps from the server, and tapping position 1 opens that app's
		// market link.
		assertEquals(3, apps.getAdapter().getCount());
		apps.performItemClick(null, 1, 1);
		assertEquals("market://details?id=com.example.shipquiz", next(moreApps).getDataString());

		click(popup, R.id.menuButtonSettings);
		assertEquals(DataMan.class.getName(), next(menu).getComponent().getClassName());

		click(popup, R.id.menuButtonShareApp);
		// The share text holds each named link from share.txt as 'name : url' on its own line.
		assertEquals("Google Play : http://127.0.0.1:8089/about3.html\n", inner(next(menu)).getStringExtra(Intent.EXTRA_TEXT));

		click(popup, R.id.menuButtonRate);
		// Rate opens the market page of this package.
		assertEquals("market://details?id=" + app.getPackageName(), next(menu).getDataString());

		click(popup, R.id.menuButtonContact);
		Dialog contact = ShadowDialog.getLatestDialog();
		EditText field = contact.findViewById(R.id.editTextEmailDev);
		field.setText("The T-90 is not a T-72");
		// The e-mail Intent carries the typed text as its body; clear then empties the field.
		click(contact, R.id.buttonContactEmail);
		Intent email = inner(next(menu));
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("developer@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("The T-90 is not a T-72", email.getStringExtra(Intent.EXTRA_TEXT));
		click(contact, R.id.buttonContactClear);
		assertEquals("", field.getText().toString());
	}

	@Test
	public void shareButtonShowsOnlyWithShareLinksAndSendsEachNamedLink() throws Exception {
		// Each case pairs a shareUrls value with the expected share text, where null means the
		// button is hidden. Empty input, and input with no 'name::url' line, hide it; comment and
		// malformed lines are dropped, and each named link becomes 'name : url' plus a newline.
		String[][] cases = {{"", null}, {"# only a comment\nno-link-here\n", null},
				{"# links\nGoogle Play::http://a.example/app\nbroken line\nSite::http://b.example/\n", "Google Play : http://a.example/app\nSite : http://b.example/\n"}};
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		for (String[] c : cases) {
			app.prefs.edit().putString("shareUrls", c[0]).commit();
			// The popup is reopened for each case so that it reads the new pref.
			menu.findViewById(R.id.showMenuButton).performClick();
			Host.run(50);
			View share = ShadowDialog.getLatestDialog().findViewById(R.id.menuButtonShareApp);
			assertEquals(c[1] == null ? View.GONE : View.VISIBLE, share.getVisibility());
			if (c[1] != null) {
				share.performClick();
				assertEquals(c[1], inner(next(menu)).getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	@Test
	public void scoresPopupOpensTheAboutPageAndAfterAGameTheReview() throws Exception {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Host.run(100);
		menu.findViewById(R.id.showScoresButton).performClick();
		Host.run(100);
		// With no game played, the previous-games button is hidden.
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.menuButtonPreviousGames).getVisibility());
		click(ShadowDialog.getLatestDialog(), R.id.menuButtonAbout);
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next(menu)).setup().get();
		assertEquals("http://127.0.0.1:8089/about3.html", ((WebView) web.findViewById(R.id.webView1)).getUrl());
		// The about page loads from the local server and carries a banner.
		assertTrue(hasBanner(web.findViewById(R.id.adHolder)));

		// one game played: its questions file and summary, as ShowImage leaves them
		StorageHelper.writeInternalTextBuffered(app, "gameQuestions0",
				"M1_Abrams__1.jpg:-:M1 Abrams:-:T-90:-:Leopard 2:-:Su-27:-:M1 Abrams:-:T-90:-:-:");
		app.gamePrefs.edit().putString("gameMetaData0", "length:1 difficulty:30 score:1234 percCorrect:0").commit();
		// Counters for one game, next to the questions file and summary written above.
		app.prefs.edit().putInt("gamesStarted", 1).putInt("gamesPlayed", 1).commit();
		menu.findViewById(R.id.showScoresButton).performClick();
		Host.run(100);
		click(ShadowDialog.getLatestDialog(), R.id.menuButtonPreviousGames);
		ListView games = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The summary's length 1, difficulty 30 and score 1234 show in the list as n:1, d:30% and
		// s:12.
		assertEquals("Game 0   n:1  d:30%  s:12  c:0%", games.getAdapter().getItem(0).toString());
		games.performItemClick(null, 0, 0);
		GameReview review = Robolectric.buildActivity(GameReview.class, next(menu)).setup().get();
		Host.run(200);
		// One question in the file gives one review row.
		assertEquals(1, ((ListView) review.findViewById(R.id.listView1)).getCount());
		assertTrue(hasBanner(review.findViewById(R.id.adHolder)));
	}

	/** Resumes the menu until its rate popup shows (AppHelper.shouldBugUser asks at random) and returns it. */
	private static Dialog ratePopup(ActivityController<Menu> controller) throws Exception {
		// Up to 30 pause and resume cycles of 50 ms each; throws when no rate popup has shown.
		for (int i = 0; i < 30; i++) {
			controller.pause().resume();
			Host.run(50);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.buttonRateNow) != null) return dialog;
		}
		throw new AssertionError("no rate popup");
	}

	private void assertNoRatePopupOnNextStart() throws Exception {
		// Reset so that the latest dialog stays null unless the new menu opens one.
		ShadowDialog.reset();
		Robolectric.buildActivity(Menu.class).setup();
		Host.run(50);
		assertTrue(ShadowDialog.getLatestDialog() == null || ShadowDialog.getLatestDialog().findViewById(R.id.buttonRateNow) == null);
	}

	@Test
	public void ratePopupRatesNowOrLaterOrNeverAndTheNextStartFollowsTheChoice() throws Exception {
		// 70 games played before the menu starts; ratePopup retries because whether it asks is
		// random.
		app.prefs.edit().putInt("gamesPlayed", 70).commit();
		ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
		Dialog popup = ratePopup(controller);
		click(popup, R.id.buttonRateNow);
		assertEquals("market://details?id=" + app.getPackageName(), next(controller.get()).getDataString());
		assertFalse(popup.isShowing());
		// Rate now pushes the next ask about three days ahead, with a minute of slack.
		assertTrue(app.prefs.getLong("lastTimeBugged") > System.currentTimeMillis() + 3 * DAY - 60000);
		assertNoRatePopupOnNextStart();

		// Cleared so that the popup can come back for the next choice.
		app.prefs.edit().putLong("lastTimeBugged", 0).commit();
		click(ratePopup(controller), R.id.buttonRateLater);
		// Later stamps the current time, within a minute.
		assertTrue(Math.abs(app.prefs.getLong("lastTimeBugged") - System.currentTimeMillis()) < 60000);
		assertNoRatePopupOnNextStart();

		app.prefs.edit().putLong("lastTimeBugged", 0).commit();
		click(ratePopup(controller), R.id.buttonRateNever);
		// Never sets leaveAlone2, so no later start asks.
		assertTrue(app.prefs.getBoolean("leaveAlone2", false));
		assertNoRatePopupOnNextStart();
	}

	@Test
	public void ratePopupTiming() {
		PrefsStore prefs = app.prefs;
		long now = System.currentTimeMillis();
		Object[][] never = { // gamesPlayed, lastTimeBugged, leaveAlone2, market
				{5, 0L, false, "gplay"}, {7, 0L, false, "gplay"}, {6, now - 3600000L, false, "gplay"},
				{6, now + 3 * DAY, false, "gplay"}, {6, 0L, true, "gplay"}, {6, 0L, false, "slideme"}, {6, 0L, false, "screenshot"}};
		// Every row must never ask: 5 or 7 games, asked an hour ago, a time in the future,
		// leaveAlone2 set, or a market other than gplay.
		for (Object[] c : never) {
			prefs.edit().putInt("gamesPlayed", (Integer) c[0]).putLong("lastTimeBugged", (Long) c[1]).putBoolean("leaveAlone2", (Boolean) c[2]).commit();
			// Each row is tried 20 times, since a true answer would come at random.
			for (int i = 0; i < 20; i++) assertFalse(AppHelper.shouldBugUser(prefs, (String) c[3]));
		}
		// 6 games, last asked three hours ago, on gplay: of the cases here, only this one may ask,
		// so up to 60 tries must give at least one true.
		prefs.edit().putInt("gamesPlayed", 6).putLong("lastTimeBugged", now - 3 * 3600000L).putBoolean("leaveAlone2", false).commit();
		boolean asked = false;
		for (int i = 0; i < 60 && !asked; i++) asked = AppHelper.shouldBugUser(prefs, "gplay");
		assertTrue(asked);
	}

	@Test
	public void optionsMenuItemsDoWhatTheirButtonsDo() throws Exception {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		Host.run(100);
		RoboMenu options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		// Before any game has started, Rate us is missing; with gamesStarted at 1 it comes second,
		// which sets the indexes used below.
		assertEquals("[Settings, Contact developer, More apps]", titles(options));

		app.prefs.edit().putInt("gamesStarted", 1).commit();
		options = new RoboMenu(menu);
		menu.onCreateOptionsMenu(options);
		assertEquals("[Settings, Rate us, Contact developer, More apps]", titles(options));
		menu.onOptionsItemSelected(options.getItem(0));
		assertEquals(DataMan.class.getName(), next(menu).getComponent().getClassName());
		menu.onOptionsItemSelected(options.getItem(1));
		assertEquals("market://details?id=" + app.getPackageName(), next(menu).getDataString());
		menu.onOptionsItemSelected(options.getItem(2));
		Host.run(100);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.editTextEmailDev));
		menu.onOptionsItemSelected(options.getItem(3));
		assertEquals(MoreApps.class.getName(), next(menu).getComponent().getClassName());
		Host.run(100);
		// Choosing Rate us pushed the next rate ask more than two days ahead.
		assertTrue(app.prefs.getLong("lastTimeBugged") > System.currentTimeMillis() + 2 * DAY);
	}

	private static String titles(RoboMenu menu) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
		return titles.toString();
	}

	@Test
	public void backClosesTheMenuAndLeavingSavesTheTimeSpent() throws Exception {
		ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
		Host.run(500);
		// Back finishes the menu; destroying it then saves the time spent.
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Waits 1300 ms for the save, which lands in the default SharedPreferences, not app.prefs,
		// as Menu followed by a number of at least three digits.
		Host.run(1300);
		String saved = PreferenceManager.getDefaultSharedPreferences(app).getString("timeSpentMapStr", "");
		assertTrue(saved, saved.matches("Menu<=>\\d{3,}"));
	}

	@Test
	public void screenshotModeAlternatesGalleryAndGameWhoseScreenshotTaskAnswersAndWritesShots() throws Exception {
		app.isScreenshotMode = true;
		Menu first = Robolectric.buildActivity(Menu.class).setup().get(); // the first run waits 11 s for downloads, off the UI thread
		Intent started = null;
		// Up to 80 rounds of 250 ms (20 s) for the first menu to start the gallery.
		for (int i = 0; i < 80 && started == null; i++) {
			Host.run(250);
			started = next(first);
		}
		assertEquals(GalleryAct.class.getName(), started.getComponent().getClassName());

		// A second menu in screenshot mode starts a game instead, within 15 s, and finishes
		// itself.
		Menu second = Robolectric.buildActivity(Menu.class).setup().get();
		started = null;
		for (int i = 0; i < 60 && started == null; i++) {
			Host.run(250);
			started = next(second);
		}
		assertEquals(ShowImage.class.getName(), started.getComponent().getClassName());
		assertTrue(second.isFinishing());
		ShowImage game = Robolectric.buildActivity(ShowImage.class, started).setup().get();
		View adHolder0 = game.findViewById(R.id.adHolder0); // the game shows the banner in one of its two places
		// Checks whichever of the two ad holders is visible.
		assertTrue(hasBanner(adHolder0.getVisibility() == View.VISIBLE ? adHolder0 : game.findViewById(R.id.adHolder1)));
		File dir = StorageHelper.getExternalAppDirectory(game);
		String shots = "";
		for (int i = 0; i < 40 && !shots.matches(".*en-ss_\\w.*_2\\.jpg.*"); i++) { // a shot after ScreenshotTask answered
			Host.run(250);
			shots = String.join(",", dir.list() == null ? new String[0] : dir.list());
		}
		// At least two shots in the app's external directory, each named en-ss_, then word
		// characters or dashes, then _1 or _2 and .jpg.
		assertTrue(shots, shots.matches("(en-ss_[\\w-]+_[12]\\.jpg,?){2,}"));
	}
}
