/*
 * Drives the settings activity DataMan as a user would: open() sets the fake network and storage,
 * starts Menu, waits for its sync to record the network, and builds DataMan from the intent Menu
 * fired. The helpers read counts back from the screen's text views, and the tests check five
 * things: that each control is blocked until its info has been read, that each setting is stored
 * and then honoured by downloads, that the download and stop controls work, and that moving or
 * deleting images keeps the internal, SD and device counts consistent. Tests that need server
 * image counts first wait for the data-file sync.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

/** The settings screen (DataMan), opened as the app opens it: Menu > Menu > Settings, or the options menu's Settings. */
@RunWith(RobolectricTestRunner.class)
public class DataManTest {
	/**
	 * Shared by all tests. tearDown stops this server after each one, so every test gets a fresh
	 * server.
	 */
	private HttpServer server;
	private Menu menu;
	/**
	 * Stays null when a test fails before open() finishes. tearDown checks for that before it uses
	 * the field.
	 */
	private DataMan dm;
	private PrefsStore prefs;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		// Pressing Stop ends any download the test started before the server goes away. Otherwise
		// fetch threads could outlive the test and hit a closed port.
		if (dm != null) dm.findViewById(R.id.dataManStopDownload).performClick();
		server.stop(0);
	}

	/** Starts the app on these networks and storage, lets the sync see the network, and opens Settings from Menu > Menu. */
	private void open(boolean wifi, boolean mobile, boolean sdCard) throws Exception {
		Host.connect(wifi, mobile);
		Host.storage(sdCard);
		menu = Robolectric.buildActivity(Menu.class).setup().get();
		prefs = ((MyApp) menu.getApplication()).prefs;
		String network = wifi ? "wifi" : mobile ? "mobile" : "none";
		// The download checks read "network" from prefs. Waiting until it matches the connectivity
		// just set stops a download test from seeing the startup value "none".
		Host.until(() -> prefs.getString("network", "none").equals(network), 5000);
		// Closes the popup Menu shows when it starts, so the next latest dialog is the one opened
		// by the menu button.
		ShadowDialog.getLatestDialog().dismiss();
		menu.findViewById(R.id.showMenuButton).performClick();
		Host.run(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.menuButtonSettings).performClick();
		// Robolectric only records started activities. DataMan is built from the intent Menu
		// recorded, so it gets the same extras the app would pass.
		dm = Robolectric.buildActivity(DataMan.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Host.run(500);
		// Clears any dialog DataMan shows on start, so message() and choose() see only the dialogs
		// the test opens.
		dismiss();
	}

	/** Waits for the sync's data file (about 7 s in) and the rebuild it starts, which drops images saved while it reads the folders. */
	private void afterDataFileSync() throws Exception {
		// catsHash appears in prefs only once the data file has been read. Tests that check server
		// counts or the language row wait for it.
		Host.until(() -> prefs.containsKey("catsHash"), 12000);
		Host.run(1000);
	}

	private static void dismiss() {
		// getLatestDialog may be null when nothing has been shown yet. The null check lets callers
		// dismiss without knowing whether a dialog exists.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null) d.dismiss();
	}

	private void click(int id) throws Exception {
		dm.findViewById(id).performClick();
		// The 100 ms run lets the handler post any dialog or toast that the click causes before
		// the test inspects it.
		Host.run(100);
	}

	/** Taps the i button (and closes its info), then the control. */
	private void afterInfo(int info, int control) throws Exception {
		click(info);
		dismiss();
		click(control);
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void choose(int item) throws Exception {
		// Clicks an entry of the latest list dialog by position. The 300 ms lets the choice be
		// stored and the screen refresh.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
		Host.run(300);
	}

	private String text(int id) {
		return ((TextView) dm.findViewById(id)).getText().toString();
	}

	private int count(int id) {
		String s = text(id);
		// Parses whatever follows the last space. For example, "Images built into the app: 0"
		// gives 0. A label that ends in a unit, such as "195.31 MB", would throw
		// NumberFormatException, so count is only used on count lines.
		return Integer.parseInt(s.substring(s.lastIndexOf(' ') + 1));
	}

	private int internal() { return count(R.id.dataManTextViewImagesInternal); }
	private int sd() { return count(R.id.dataManTextViewImagesExternal); }
	private int device() { return count(R.id.dataManTotalImagesOnDevice); }

	/** Start download after reading its info; picks the first size offered (25). */
	private void download25() throws Exception {
		// Reading the info first is required. Without it, Start only shows the "read the info
		// first" message.
		afterInfo(R.id.dataManDownloadInfoButton, R.id.dataManStartDownload);
		choose(0);
	}

	@Test
	public void storageLinesShowTheSpaceAndCountsAndFollowADownload() throws Exception {
		open(true, false, true);
		afterDataFileSync();
		// Both storage lines report the same free space, because the test host provides one size
		// for internal and SD storage.
		assertEquals("Free internal space: 195.31 MB", text(R.id.dataManTextViewFreeSpaceInternal));
		assertEquals("Free SD card space: 195.31 MB", text(R.id.dataManTextViewFreeSpaceExternal));
		assertEquals("Images built into the app: 0", text(R.id.dataManTextViewPermImages));
		assertEquals("Images on server: 32", text(R.id.dataManTotalImagesOnServer));
		assertEquals(0, device());

		afterInfo(R.id.dataManDownloadInfoButton, R.id.dataManStartDownload);
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("How many images?", shadowOf(sizes).getTitle().toString());
		// Only two sizes are offered, 25 and the server's full 32, which matches the "Images on
		// server: 32" line above.
		assertEquals(2, sizes.getListView().getCount());
		assertEquals("25", sizes.getListView().getAdapter().getItem(0).toString());
		assertEquals("32", sizes.getListView().getAdapter().getItem(1).toString());
		choose(0);
		assertEquals("Download starting", ShadowToast.getTextOfLatestToast());
		// Catching a count strictly between 0 and 25 proves the device line updates during the
		// download, not only when it ends.
		Host.until(() -> device() > 0 && device() < 25, 5000);
		Host.until(() -> device() == 25, 15000);
		// With an SD card present, images may land in either store. The two store lines must add
		// up to the device total.
		assertEquals(25, internal() + sd());
	}

	@Test
	public void stopDownloadStopsIt() throws Exception {
		open(true, false, false);
		afterDataFileSync();
		download25();
		// Waiting for at least two images makes sure fetching is under way before Stop is pressed.
		Host.until(() -> internal() >= 2, 8000);
		click(R.id.dataManStopDownload);
		// The one-second settle lets fetches already in flight finish. The count taken after it
		// must then stay the same for two more seconds.
		Host.run(1000);
		int stopped = internal();
		Host.run(2000);
		assertEquals(stopped, internal());
		assertTrue(stopped < 25);
	}

	@Test
	public void eachActionAsksToReadItsInfoFirstAndDoesNothingTillThen() throws Exception {
		open(true, true, true);
		String infoFirst = "Please read the info first: tap the i button next to this option.";
		int[] controls = {R.id.dataManStartDownload, R.id.dataManCheckBoxEnableDownloadImagesWifi, R.id.dataManCheckBoxEnableDownloadImagesMobile,
				R.id.dataManCheckBoxHideStatusBar, R.id.dataManChangeLanguageButton, R.id.dataManChangeThreadsButton,
				R.id.buttonDataManMoveFromInternalToExternal, R.id.buttonDataManMoveFromExternalToInternal,
				R.id.dataManDeleteExternalFiles, R.id.dataManDeleteInternalFiles};
		// Covers ten controls. Each must answer only with the info-first message and leave its
		// setting alone.
		for (int id : controls) {
			click(id);
			assertEquals(infoFirst, message());
			dismiss();
		}
		// The checkboxes keep their defaults (both download boxes on, hide status bar off). No
		// setting key has been written and the language is still "en", so the blocked clicks
		// changed nothing.
		assertTrue(((CheckBox) dm.findViewById(R.id.dataManCheckBoxEnableDownloadImagesWifi)).isChecked());
		assertTrue(((CheckBox) dm.findViewById(R.id.dataManCheckBoxEnableDownloadImagesMobile)).isChecked());
		assertFalse(((CheckBox) dm.findViewById(R.id.dataManCheckBoxHideStatusBar)).isChecked());
		assertFalse(prefs.containsKey("downloadImagesEnabledWifi") || prefs.containsKey("downloadImagesEnabledMobile")
				|| prefs.containsKey("hideStatusBar") || prefs.containsKey("numThreads"));
		assertEquals("en", prefs.getString("language", ""));
		Host.run(1000);
		// The blocked Start button must not have begun a download, even after a second.
		assertEquals(0, device());
	}

	@Test
	public void wifiCheckBoxStoresItsSettingAndDownloadsOnWifiFollowIt() throws Exception {
		open(true, false, false);
		afterInfo(R.id.dataManEnableDownloadImagesInfoWifi, R.id.dataManCheckBoxEnableDownloadImagesWifi);
		// The false default passed to getBoolean would hide a missing key, so true is passed
		// instead: the assertion passes only if false was actually stored.
		assertFalse(prefs.getBoolean("downloadImagesEnabledWifi", true));
		assertFalse(((CheckBox) dm.findViewById(R.id.dataManCheckBoxEnableDownloadImagesWifi)).isChecked());
		download25();
		Host.run(1000);
		// The download is refused with a message, not started, because the network is wifi and
		// wifi downloads are now off.
		assertEquals("You have downloads disabled on WIFI", message());
		assertEquals(0, device());

		dismiss();
		// No info step here: the info was already read in this screen, so the second click toggles
		// the box straight away.
		click(R.id.dataManCheckBoxEnableDownloadImagesWifi);
		assertTrue(prefs.getBoolean("downloadImagesEnabledWifi", false));
		// Same reason: Start no longer asks for the info again.
		click(R.id.dataManStartDownload);
		choose(0);
		Host.until(() -> device() > 0, 5000);
	}

	@Test
	public void mobileCheckBoxStoresItsSettingAndDownloadsOnMobileFollowIt() throws Exception {
		open(false, true, false);
		afterInfo(R.id.dataManEnableDownloadImagesInfoMobile, R.id.dataManCheckBoxEnableDownloadImagesMobile);
		assertFalse(prefs.getBoolean("downloadImagesEnabledMobile", true));
		download25();
		Host.run(1000);
		// With only mobile connected and the mobile box unchecked, Start shows the mobile refusal
		// and nothing is fetched.
		assertEquals("You have downloads disabled on mobile", message());
		assertEquals(0, device());
	}

	@Test
	public void withNoNetworkNothingIsDownloadedAndItSaysSo() throws Exception {
		open(false, false, false);
		download25();
		Host.run(2000);
		// With no network, Start must not even announce that the download is starting.
		assertNotEquals("Download starting", ShadowToast.getTextOfLatestToast());
		assertEquals("Cannot download because no network is active.", message());
		assertEquals(0, device());
	}

	@Test
	public void hideStatusBarStoresItsSettingAndTheNextScreenIsFullscreen() throws Exception {
		open(true, false, false);
		// Before the setting changes, the first DataMan window is not fullscreen.
		assertEquals(0, dm.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
		afterInfo(R.id.dataManHideStatusBarInfo, R.id.dataManCheckBoxHideStatusBar);
		assertTrue(prefs.getBoolean("hideStatusBar", false));
		// the options menu's Settings opens the screen again
		RoboMenu options = new RoboMenu(menu);
		// Builds the options menu by hand, because Robolectric does not inflate it on its own.
		// Item 0 is Settings.
		menu.onCreateOptionsMenu(options);
		menu.onOptionsItemSelected(options.getItem(0));
		DataMan again = Robolectric.buildActivity(DataMan.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.dataManCheckBoxHideStatusBar)).isChecked());
		// The setting takes effect on the next screen opened: the new DataMan window carries
		// FLAG_FULLSCREEN.
		assertTrue((again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void threadsChooserStoresTheCountAndTheNextDownloadUsesThatMany() throws Exception {
		open(true, false, false);
		afterInfo(R.id.dataManThreadsInfoButton, R.id.dataManChangeThreadsButton);
		choose(5); // 8, full version only: stored as 2
		assertEquals(2, prefs.getInt("numThreads", 0));
		// Marking the app as paid makes the full thread list valid, so the next choice is stored
		// as chosen.
		prefs.edit().putBoolean(AppHelper.isPaidVersionKey, true).commit();
		Host.run(100);
		dismiss(); // Menu shows its popup again for the paid version
		click(R.id.dataManChangeThreadsButton);
		// Entry 3 stores 4 threads, and the threads line shows 4.
		choose(3);
		assertEquals(4, prefs.getInt("numThreads", 0));
		assertEquals("4", text(R.id.dataManThreadsText));

		// The threads alive before the download are excluded, so only ImageFetchThreads this
		// download started are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		download25();
		int most = 0;
		// Samples 40 times, 100 ms apart. The highest number alive at once must equal the setting
		// exactly, so the download uses neither fewer nor more threads.
		for (int t = 0; t < 40; t++) {
			Host.run(100);
			int alive = 0;
			for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread instanceof ImageFetchThread && !before.contains(thread)) alive++;
			most = Math.max(most, alive);
		}
		assertEquals(4, most);
	}

	@Test
	public void languageRowChangesTheLanguageAndAGameShowsTheTranslatedNames() throws Exception {
		open(true, false, true);
		afterDataFileSync();
		// The language row is visible once the data-file sync has run.
		assertEquals(View.VISIBLE, dm.findViewById(R.id.dataManLangLL).getVisibility());
		assertEquals("English", text(R.id.dataManLanguageText));
		download25();
		Host.until(() -> device() == 25, 15000);

		afterInfo(R.id.dataManLanguageInfoButton, R.id.dataManChangeLanguageButton);
		// Entry 1 of the language list is Deutsch. Choosing it stores "de".
		assertEquals("Deutsch", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getItem(1).toString());
		choose(1);
		assertEquals("de", prefs.getString("language", ""));
		assertEquals("Deutsch", text(R.id.dataManLanguageText));
		Host.run(1500); // the rebuild
		// The rebuild after the language change keeps all 25 downloaded images.
		assertEquals(25, device());

		menu.findViewById(R.id.startButton).performClick();
		Host.run(300);
		// Starts a 10-question game. The GameShow activity is built from the intent Menu recorded.
		ShadowDialog.getLatestDialog().findViewById(R.id.popupSelectGameLenButton10).performClick();
		ShowImage game = Robolectric.buildActivity(ShowImage.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Set<String> shown = new HashSet<>();
		// Answers up to 9 questions, each time by tapping the first option and then the image. The
		// loop stops early once a German name for Su-27 or Mi-24 has appeared among the four
		// options.
		for (int q = 0; q < 9 && !shown.contains("Suchoi Su-27") && !shown.contains("Mil Mi-24"); q++) {
			Host.run(500);
			for (int id : new int[] {R.id.textViewOption1, R.id.textViewOption2, R.id.textViewOption3, R.id.textViewOption4}) {
				shown.add(((TextView) game.findViewById(id)).getText().toString());
			}
			game.findViewById(R.id.textViewOption1).performClick();
			game.findViewById(R.id.image).performClick();
		}
		assertTrue(shown.toString(), shown.contains("Suchoi Su-27") || shown.contains("Mil Mi-24"));
		// The English labels must never appear as options, which shows the game reads the rebuilt,
		// translated labels.
		assertFalse(shown.toString(), shown.contains("Su-27") || shown.contains("Mi-24"));
	}

	@Test
	public void moveAndDeleteButtonsMoveOrDeleteImagesAndTheCountsFollow() throws Exception {
		open(true, false, true);
		afterDataFileSync();
		download25();
		Host.until(() -> device() == 25, 15000);
		// Records the SD count so the move can be detected by a drop in it.
		int onSd = sd();

		afterInfo(R.id.dataManMoveFromExternalToInternalInfoButton, R.id.buttonDataManMoveFromExternalToInternal);
		Host.until(() -> sd() < onSd, 5000);
		// Extra settle time so the move finishes. The 25 images must have moved, with none lost or
		// duplicated.
		Host.run(1000);
		assertEquals(25, device());
		assertEquals(25, internal() + sd());

		int inside = internal();
		afterInfo(R.id.dataManMoveFromInternalToExternalInfoButton, R.id.buttonDataManMoveFromInternalToExternal);
		Host.until(() -> internal() < inside, 5000);
		Host.run(1000);
		assertEquals(25, device());

		int before = sd(), inInternal = internal();
		afterInfo(R.id.dataManDeleteSDCardInfoButton, R.id.dataManDeleteExternalFiles);
		Host.until(() -> sd() < before, 5000);
		// Deleting from the SD card must leave internal images alone. The device total then equals
		// what is left in the two stores.
		assertEquals(inInternal, internal());
		assertEquals(sd() + internal(), device());

		int left = internal(), leftSd = sd();
		afterInfo(R.id.dataManDeleteInternalInfoButton, R.id.dataManDeleteInternalFiles);
		Host.until(() -> internal() < left, 5000);
		// The reverse check: deleting internal images leaves the SD count unchanged.
		assertEquals(leftSd, sd());
		assertEquals(sd() + internal(), device());
	}
}
