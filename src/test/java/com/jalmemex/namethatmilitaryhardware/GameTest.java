/*
 * Plays the app end to end under Robolectric. Each test copies a number of quiz images from the
 * stubs folder into internal storage, opens Menu, and clicks through its popups, the DataMan
 * settings screen and the ShowImage game. Host supplies a local content server per test, Wi-Fi and
 * storage, and Host.run advances the main looper and real time together so the app's background
 * threads finish. Robolectric only records a started activity, so the helpers build the next one
 * from that Intent. Popups are read through ShadowDialog.getLatestDialog, so each step expects its
 * dialog to be the last one shown.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A whole game from the menu: images, the game popup, playing, the score, categories. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Answer views in option order, so a question's correct index from 0 to 3 picks its view
	 * directly; answer() indexes into it modulo 4.
	 */
	private static final int[] OPTIONS = {R.id.textViewOption1, R.id.textViewOption2, R.id.textViewOption3, R.id.textViewOption4};
	private HttpServer server;
	private MyApp app;
	/**
	 * Set by startMenu and read by openGamePopup, startGame and most assertions, so every test
	 * must call startMenu first.
	 */
	private Menu menu;

	@Before
	public void setUp() throws Exception {
		// Gives Wi-Fi and free storage without an SD card and starts the server before the
		// application is read, so the menu's network checks see Wi-Fi.
		server = Host.device(false);
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Stops the server with no delay so that each test's setUp starts a new one.
		server.stop(0);
	}

	@Test
	public void settingsDownloadsImagesFromTheServer() throws Exception {
		// No images are seeded, so the only images the device gets come from the download below.
		startMenu(0);
		// Waits, in 100 ms steps for up to 10 s, until the app has recorded the network as wifi,
		// the connection Host.device set up.
		Host.until(() -> app.prefs.getString("network", "").equals("wifi"), 10000);
		menu.findViewById(R.id.showMenuButton).performClick();
		Host.run(100);
		ShadowDialog.getLatestDialog().findViewById(R.id.menuButtonSettings).performClick();
		// Builds DataMan from the Intent the settings button recorded on the menu.
		DataMan settings = Robolectric.buildActivity(DataMan.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.dataManDownloadInfoButton).performClick();
		settings.findViewById(R.id.dataManStartDownload).performClick();
		// The list dialog of download sizes; its first entry, 25, is the one picked.
		AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("25", sizes.getListView().getAdapter().getItem(0).toString());
		shadowOf(sizes).clickOnItem(0);
		// Waits up to 100 rounds of 100 ms (10 s) for the database to count 25 images, then 400 ms
		// more before the screen's counts are read.
		for (int t = 0; t < 100 && app.getTracker().getDatabase().totalCount() < 25; t++) Host.run(100);
		Host.run(400);
		assertEquals("Images in internal storage: 25", text(settings, R.id.dataManTextViewImagesInternal));
		assertEquals("Images on device: 25", text(settings, R.id.dataManTotalImagesOnDevice));
	}

	@Test
	public void gamePopupRefusesALengthWithTooFewImagesAndStartsOneWithEnough() throws Exception {
		// 12 images are enough for a game of 10 but not for a game of 20.
		startMenu(12);
		View popup = openGamePopup();
		popup.findViewById(R.id.popupSelectGameLenButton20).performClick();
		Host.run(50);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith(
				"Sorry. You cannot start a game of 20 because there are only 12 matching images on the device."));
		// After the refusal the menu neither finishes nor starts another activity.
		assertFalse(menu.isFinishing());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());

		popup.findViewById(R.id.popupSelectGameLenButton10).performClick();
		// Starting a game finishes the menu and records an Intent for ShowImage.
		assertTrue(menu.isFinishing());
		assertEquals(ShowImage.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tenQuestionGameWithWrongAnswersEndsAfterTenAndShowsItsScoreOnTheMenu() throws Exception {
		startMenu(32);
		openGamePopup().findViewById(R.id.popupSelectGameLenButton10).performClick();
		ShowImage game = startGame();
		// Background drawables of the link view after right and after wrong answers; each set must
		// end with one element, and the two sets must differ.
		Set<Drawable> rightLinks = new HashSet<>(), wrongLinks = new HashSet<>();
		for (int q = 0; q < 10; q++) {
			assertFalse(game.isFinishing());
			assertEquals((q + 1) + "/10", text(game, R.id.textViewCounter));
			// Questions 0 to 2 are answered wrong and 3 to 9 right, which gives 7 of 10: the 70 %
			// checked on the menu afterwards.
			boolean right = q >= 3;
			Question question = answer(game, right);
			// Whichever option was tapped, the correct one turns green.
			assertEquals(Color.GREEN, ((TextView) game.findViewById(OPTIONS[question.getCorrectIndex()])).getCurrentTextColor());
			(right ? rightLinks : wrongLinks).add(game.findViewById(R.id.link).getBackground());
			game.findViewById(R.id.image).performClick();
			if (q == 9) game.findViewById(R.id.image).performClick(); // a quick second tap ends the game once
			Host.run(200);
		}
		assertEquals(1, rightLinks.size());
		assertEquals(1, wrongLinks.size());
		assertNotEquals(rightLinks, wrongLinks);
		assertTrue(game.isFinishing());
		// The finished game records an Intent back to Menu, which is then built to check the
		// scores.
		Intent back = shadowOf(game).getNextStartedActivity();
		assertEquals(Menu.class.getName(), back.getComponent().getClassName());

		Menu after = Robolectric.buildActivity(Menu.class, back).setup().get();
		Host.run(100);
		String score = text(after, R.id.textViewScore1);
		// The last score is digits with optional commas; after one game the best score line must
		// carry the same number.
		assertTrue(score, score.matches("Last score : [0-9,]+"));
		assertEquals("Last game correct : 70 %", text(after, R.id.textViewScore2));
		assertEquals(score.replace("Last score", "Best score"), text(after, R.id.textViewScore3));
		// One game played leaves ten question records in gameQuestions0, separated by ':-:-:', and
		// a summary with the length, difficulty, score and 70 %.
		assertEquals(1, app.prefs.getInt("gamesPlayed", 0));
		assertEquals(10, new String(Files.readAllBytes(new File(app.getFilesDir(), "gameQuestions0").toPath())).split(":-:-:").length);
		assertTrue(app.gamePrefs.getString("gameMetaData0", "").matches("length:10 difficulty:\\d+ score:[0-9.]+ percCorrect:70"));
	}

	@Test
	public void categoriesChangeTheMatchingImagesAndClearAllResetsThem() throws Exception {
		startMenu(32);
		View popup = openGamePopup();
		View categories = openCategories(popup);
		// With no category filter, all 32 seeded images match.
		assertEquals("Matching images for categories : 32", text(categories, R.id.categoryViewFooter));
		// Excluding Tanks leaves 16 of the 32, so half of the first 32 stub images are tanks;
		// click waits 300 ms so the footer and exclude list have updated.
		click(holder(categories, "Tanks"), R.id.categoryHolderLLExclude);
		assertEquals("Matching images for categories : 16", text(categories, R.id.categoryViewFooter));
		assertEquals("Tanks", text(categories, R.id.categoryViewExcludeList));
		assertTrue(holder(categories, "Fighters").isShown());
		// The Aircraft button folds its group and hides the Fighters holder; the second tap
		// unfolds it so that Fighters can be clicked.
		click(holder(categories, "Aircraft"), R.id.categoryHolderImageButton);
		assertFalse(holder(categories, "Fighters").isShown());
		click(holder(categories, "Aircraft"), R.id.categoryHolderImageButton);
		// Including only Fighters narrows the count to 8.
		click(holder(categories, "Fighters"), R.id.categoryHolderLLInclude);
		assertEquals("Matching images for categories : 8", text(categories, R.id.categoryViewFooter));
		assertEquals("Fighters", text(categories, R.id.categoryViewIncludeList));

		// Clear all resets both lists: all 32 images match again and the include list reads All.
		click(categories, R.id.buttonClearAllCats);
		assertEquals("Matching images for categories : 32", text(categories, R.id.categoryViewFooter));
		assertEquals("All", text(categories, R.id.categoryViewIncludeList));
		click(holder(categories, "Helicopters"), R.id.categoryHolderLLExclude);
		assertEquals("Helicopters", text(categories, R.id.categoryViewExcludeList));
		assertEquals("Matching images for categories : 24", text(categories, R.id.categoryViewFooter));
		// Cleared again, so the game below must be able to draw Helicopters images; it could not
		// if the exclusion had survived.
		click(categories, R.id.buttonClearAllCats);

		// Closes the categories dialog, leaving the game-length popup still held in popup.
		ShadowDialog.getLatestDialog().dismiss();
		popup.findViewById(R.id.popupSelectGameLenButton10).performClick();
		ShowImage game = startGame();
		Set<String> seen = new HashSet<>();
		// Answers right for up to ten questions and stops as soon as a correct image's categories
		// include Helicopters.
		for (int q = 0; q < 10 && !seen.contains("Helicopters"); q++) {
			seen.addAll(app.getTracker().getIndex().get(answer(game, true).getCorrectChoice()).categories);
			game.findViewById(R.id.image).performClick();
			Host.run(200);
		}
		assertTrue(seen.contains("Helicopters"));
	}

	@Test
	public void anExcludedCategoryStaysOutOfTheGame() throws Exception {
		startMenu(32);
		View popup = openGamePopup();
		click(holder(openCategories(popup), "Tanks"), R.id.categoryHolderLLExclude);
		ShadowDialog.getLatestDialog().dismiss();
		popup.findViewById(R.id.popupSelectGameLenButton10).performClick();
		ShowImage game = startGame();
		for (int q = 0; q < 10; q++) {
			String name = answer(game, true).getCorrectChoice();
			// The tracker index entry of each correct image must lack the Tanks category.
			assertFalse(name, app.getTracker().getIndex().get(name).categories.contains("Tanks"));
			game.findViewById(R.id.image).performClick();
			Host.run(200);
		}
		// After ten answered questions the game has finished.
		assertTrue(game.isFinishing());
	}

	/** Stores the first n of the server's quiz images in the app's storage as a download does, and starts Menu. */
	private void startMenu(int images) throws Exception {
		// Sorted because File.list gives no set order, so the first n images are the same on every
		// run; n larger than the file count throws.
		String[] names = new File("stubs/content/small").list();
		Arrays.sort(names);
		for (int i = 0; i < images; i++) {
			byte[] jpeg = Files.readAllBytes(new File("stubs/content/small", names[i]).toPath());
			// Decodes each JPEG and writes it under its own file name.
			StorageHelper.writeInternalBitmap(app, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), names[i]);
		}
		menu = Robolectric.buildActivity(Menu.class).setup().get();
		// Waits 500 ms, then closes the dialog the menu opens on start; if none were shown,
		// getLatestDialog would return null and this would throw.
		Host.run(500);
		ShadowDialog.getLatestDialog().dismiss();
	}

	private View openGamePopup() throws Exception {
		menu.findViewById(R.id.startButton).performClick();
		Host.run(100);
		// The decor view lets callers find the popup's buttons by id.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private View openCategories(View popup) throws Exception {
		popup.findViewById(R.id.popupSelectGameCategoriesButton).performClick();
		// Gives the categories dialog 400 ms to build its holders and footer count.
		Host.run(400);
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private ShowImage startGame() throws Exception {
		// Builds the game from the Intent the menu recorded when a length was picked; that Intent
		// is taken off the queue, so a second call finds none.
		ShowImage game = Robolectric.buildActivity(ShowImage.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Host.run(1000);
		// Closes the dialog the game opens with, after a 1 s wait.
		ShadowDialog.getLatestDialog().dismiss();
		return game;
	}

	/** Taps the right name, or the one after it; returns the question answered. */
	private Question answer(ShowImage game, boolean right) throws Exception {
		// Read before the click so that the returned question is the one that was answered.
		Question question = app.getTracker().getGame().getCurrentQuestion();
		// A wrong answer picks the next option and wraps around: a correct index of 3 gives (3 +
		// 1) % 4 = 0.
		game.findViewById(OPTIONS[(question.getCorrectIndex() + (right ? 0 : 1)) % 4]).performClick();
		Host.run(100);
		return question;
	}

	private static CategoryHolder holder(View view, String name) {
		// Depth-first search of the view tree for the holder whose category name matches; returns
		// null when none does, so a wrong name fails later with a NullPointerException.
		if (view instanceof CategoryHolder && ((CategoryHolder) view).getCategoryName().equals(name)) return (CategoryHolder) view;
		// The instanceof test in the loop condition skips views that have no children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CategoryHolder found = holder(((ViewGroup) view).getChildAt(i), name);
			if (found != null) return found;
		}
		return null;
	}

	private static void click(View parent, int id) throws Exception {
		parent.findViewById(id).performClick();
		// The 300 ms wait lets the footer and list texts refresh before they are read.
		Host.run(300);
	}

	private static String text(Object parent, int id) {
		// Accepts a View or an Activity; anything else throws ClassCastException, as does an id
		// that is not a TextView.
		View view = parent instanceof View ? ((View) parent).findViewById(id) : ((Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
