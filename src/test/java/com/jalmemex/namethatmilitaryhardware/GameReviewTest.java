/*
 * Checks the screens that show past games and rate images. saveGame writes games in the same
 * storage format ShowImage uses. Menu's scores popup then lists them, and choosing one opens
 * GameReview, whose rows show each question's choices coloured by correctness, with images loaded
 * from the test server. RateImage is driven straight from the intent a long press builds, to check
 * that it requires a vote and a long enough reason. setUp starts the server and tearDown stops it.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GameReviewTest {
	/**
	 * The four option text views of a review row, in choice order, so index i matches choice i.
	 */
	private static final int[] OPTIONS = {R.id.gameReviewQuestionHolderTextViewOpt1, R.id.gameReviewQuestionHolderTextViewOpt2,
			R.id.gameReviewQuestionHolderTextViewOpt3, R.id.gameReviewQuestionHolderTextViewOpt4};
	/**
	 * The option image views, in the same order as OPTIONS.
	 */
	private static final int[] OPTION_IMAGES = {R.id.gameReviewQuestionHolderImageViewOpt1, R.id.gameReviewQuestionHolderImageViewOpt2,
			R.id.gameReviewQuestionHolderImageViewOpt3, R.id.gameReviewQuestionHolderImageViewOpt4};
	private HttpServer server;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		server = Host.device(true);
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Stores a played game as ShowImage does: each answered question appended to gameQuestions<N>, the summary in gameMetaData<N>. */
	private void saveGame(int number, String metaData, String answer, String image, int chosen, String... choices) {
		// setChosenIndex records the player's pick, so the review can tell the chosen option from
		// the answer.
		Question question = new Question(answer, Arrays.asList(choices), image);
		question.setChosenIndex(chosen);
		// Each call appends one serialized question to the game's file. Two calls with number 2
		// give game 2 two questions.
		StorageHelper.writeInternalTextBuffered(app, "gameQuestions" + number, question.serialize() + ":-:-:");
		// With null metaData the game has questions but no summary, as in game 10.
		if (metaData != null) app.gamePrefs.edit().putString("gameMetaData" + number, metaData).commit();
	}

	@Test
	public void reviewListsSavedGamesAndShowsEachQuestionsChoicesAnswerAndImages() throws Exception {
		// gamesStarted is set to 2, yet game 10's file still shows up second in the list below.
		app.prefs.edit().putInt("gamesStarted", 2).commit();
		saveGame(2, "length:2 difficulty:60 score:1234.56 percCorrect:50", "M1 Abrams", "M1_Abrams__2.jpg", 2, "Leopard 2", "M1 Abrams", "T-90", "Challenger 2");
		saveGame(2, null, "Su-27", "Su-27__1.jpg", 0, "Su-27", "F-16 Fighting Falcon", "Mi-24", "AH-64 Apache");
		saveGame(10, null, "T-90", "T-90__1.jpg", 0, "T-90", "Mi-24", "Su-27", "Leopard 2");
		Menu menu = GalleryTest.startMenu();
		menu.findViewById(R.id.showScoresButton).performClick();
		Host.run(50);
		ShadowDialog.getLatestDialog().findViewById(R.id.menuButtonPreviousGames).performClick();
		AlertDialog games = ShadowAlertDialog.getLatestAlertDialog();
		ListView gameList = games.getListView();
		// The summary's fields appear as n, d, s and c. The score 1234.56 is shown as s:12.
		assertEquals("Game 2   n:2  d:60%  s:12  c:50%", gameList.getItemAtPosition(0).toString());
		// A game without metadata still appears, with every field empty.
		assertEquals("Game 10   n:  d:  s:  c:%", gameList.getItemAtPosition(1).toString());
		shadowOf(games).clickOnItem(0);

		GameReview review = Robolectric.buildActivity(GameReview.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The banner the activity shows when it resumes must still be in place after setup.
		assertTrue(MenuPopupsTest.hasBanner(review.findViewById(R.id.adHolder))); // the banner onResume shows stays
		ListView rows = review.findViewById(R.id.listView1);
		// Waits until both rows exist, with the question image and the last option image of the
		// first row loaded.
		Host.until(() -> rows.getChildCount() == 2 && GalleryTest.hasImage(rows.getChildAt(0).findViewById(R.id.gameReviewQuestionHolderImageView))
				&& GalleryTest.hasImage(rows.getChildAt(0).findViewById(OPTION_IMAGES[3])), 15000);
		View row = rows.getChildAt(0);
		assertEquals("1/2", ((TextView) row.findViewById(R.id.gameReviewQuestionHolderTextViewCounter)).getText().toString());
		String[] texts = {"Leopard 2", "M1 Abrams", "T-90", "Challenger 2"};
		// Game 2's first question chose index 2 (T-90) while the answer was M1 Abrams, so T-90 is
		// red, M1 Abrams green and the other two white.
		int[] colors = {Color.WHITE, Color.GREEN, Color.RED, Color.WHITE}; // right answer green, wrong choice red
		for (int i = 0; i < 4; i++) {
			assertEquals(texts[i], ((TextView) row.findViewById(OPTIONS[i])).getText().toString());
			assertEquals(colors[i], ((TextView) row.findViewById(OPTIONS[i])).getCurrentTextColor());
		}
		// The second question chose index 0, which is the answer, so that option is green and
		// never red.
		TextView rightChoice = rows.getChildAt(1).findViewById(OPTIONS[0]);
		assertEquals("Su-27", rightChoice.getText().toString());
		assertEquals(Color.GREEN, rightChoice.getCurrentTextColor());

		// Tapping the question image opens the item detail for the answer.
		row.findViewById(R.id.gameReviewQuestionHolderImageView).performClick();
		Host.run(200);
		View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("M1 Abrams", ((TextView) detail.findViewById(R.id.slideShowNameTextView2)).getText().toString());
	}

	@Test
	public void rateImageNeedsAVoteAndAReasonThenThanksAndCloses() {
		// the intent the item detail builds on a long press
		Intent intent = new Intent(app, RateImage.class).putExtra("passedFileName", "M1_Abrams__2.jpg").putExtra("calledFrom", "slideShow");
		RateImage rate = Robolectric.buildActivity(RateImage.class, intent).setup().get();
		View submit = rate.findViewById(R.id.buttonRateImageSubmit);
		EditText comment = rate.findViewById(R.id.editTextRateImage);
		// The reason box stays hidden until Inaccurate is ticked.
		assertEquals(View.GONE, comment.getVisibility());
		submit.performClick();
		assertEquals("You didn't vote.  If you do not wish to vote, just press cancel.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		rate.findViewById(R.id.checkBoxRateInaccurate).performClick();
		assertEquals(View.VISIBLE, comment.getVisibility());
		// "blurry" has 6 characters, one short of the 7 required, so submitting is refused and the
		// activity stays open.
		comment.setText("blurry");
		submit.performClick();
		assertEquals("Please say why the image is inaccurate, in at least 7 characters.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(rate.isFinishing());

		rate.findViewById(R.id.checkBoxRateAccurate).performClick();
		// Ticking Accurate clears Inaccurate and hides the reason box again.
		assertFalse(((CheckBox) rate.findViewById(R.id.checkBoxRateInaccurate)).isChecked());
		assertEquals(View.GONE, comment.getVisibility());
		((RatingBar) rate.findViewById(R.id.ratingBarRateImage)).setRating(4);
		// With a rating and no inaccuracy claim, submit thanks the user and finishes.
		submit.performClick();
		assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
		assertTrue(rate.isFinishing());

		RateImage left = Robolectric.buildActivity(RateImage.class, intent).setup().get();
		// A second instance checks that Cancel closes without any vote.
		left.findViewById(R.id.buttonRateImageCancel).performClick();
		assertTrue(left.isFinishing());
	}
}
