/*
 * Checks game rules without a screen: how category lists are parsed and joined, what is stored
 * when no category is chosen, how the score responds to hits and answer time, a question's round
 * trip through its serialized form, and that items differ by category.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void categoryListsParseJoinAndDefaultToNone() {
		// Spaces around names, empty entries and the repeated Tanks all drop out, leaving two
		// names; a TreeSet equals any set with the same elements.
		assertEquals(new TreeSet<>(Arrays.asList("Aircraft", "Tanks")), GameSettings.parseCategories(" Tanks , Aircraft,,Tanks "));
		String joined = GameSettings.joinSet(new TreeSet<>(Arrays.asList("Aircraft", "Tanks")));
		assertEquals(new TreeSet<>(Arrays.asList("Aircraft", "Tanks")), GameSettings.parseCategories(joined));
		assertEquals("Tanks", GameSettings.joinSet(Collections.singleton("Tanks")));

		// An empty choice is read back as the single entry none, which formatCategories shows as
		// All.
		GameSettings.saveIncludes(new TreeSet<>());
		assertEquals(Collections.singleton("none"), GameSettings.getIncludes());
		assertEquals("All", GameSettings.formatCategories(GameSettings.getIncludes()));
	}

	@Test
	public void scoreRisesWithRightAnswersAndFallsWithTime() {
		ScoreTracker fast = tracker(8, 2000);
		ScoreTracker slow = tracker(8, 4000);
		ScoreTracker worse = tracker(5, 2000);
		float fastScore = fast.computeScore(1, 1, 0, 1, 0);
		assertTrue(fastScore > slow.computeScore(1, 1, 0, 1, 0));
		assertTrue(fastScore > worse.computeScore(1, 1, 0, 1, 0));
		assertTrue(fast.computeScore(1, 1, 0, 1, 50) > fastScore);
	}

	/**
	 * Records ten answers of the given time each, and only the first `right` of them are hits:
	 * right 8 gives eight hits, then two misses. Scale and baseline are fixed at 1 for every
	 * tracker, so scores differ only by time and hits.
	 */
	private static ScoreTracker tracker(int right, int millis) {
		ScoreTracker tracker = new ScoreTracker();
		tracker.setScale(1);
		tracker.setBaseline(1);
		for (int i = 0; i < 10; i++) {
			tracker.addValue(millis);
			tracker.recordHit(i < right);
		}
		return tracker;
	}

	@Test
	public void aQuestionSurvivesItsSerializedForm() {
		Question question = new Question("T-90", Arrays.asList("M1 Abrams", "T-90", "Su-27", "Mi-24"), "T-90__2.jpg");
		// T-90 sits at index 1 of the choices, so choosing index 2 makes the answer wrong, and
		// that must survive the round trip.
		question.setChosenIndex(2);
		Question read = new Question(question.serialize());
		assertEquals("T-90__2.jpg", read.getImageName());
		assertEquals(Arrays.asList("M1 Abrams", "T-90", "Su-27", "Mi-24"), read.getChoices());
		assertEquals(1, read.getCorrectIndex());
		assertEquals(2, read.getChosenIndex());
		assertFalse(read.isCorrect());
	}

	@Test
	public void itemsOfOneNameInOtherCategoriesDiffer() {
		ImageItem tank = new ImageItem("T-90", "T-90", null, "none", new HashSet<>(Arrays.asList("Tanks")));
		ImageItem aircraft = new ImageItem("T-90", "T-90", null, "none", new HashSet<>(Arrays.asList("Aircraft")));
		// The two items share everything but their category set, so the category alone must make
		// them unequal.
		assertFalse(tank.equals(aircraft));
	}
}
