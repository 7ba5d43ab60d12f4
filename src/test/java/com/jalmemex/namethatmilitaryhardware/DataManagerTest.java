/*
 * Checks how DataManager indexes the data file that ships with the app. Every item, category and
 * original image count is loaded before any download. partition splits items by included and
 * excluded categories. A language change rebuilds the labels, and a build keeps the SD card's
 * .nomedia marker.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
	/**
	 * Robolectric supplies the application, and the tests reach its tracker and prefs through this
	 * field.
	 */
	private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	@Test
	public void theShippedDataFileGivesItemsCategoriesAndImages() {
		DataManager tracker = app.getTracker();
		ImageItem su27 = tracker.getIndex().get("Su-27");
		assertTrue(su27.categories.contains("Aircraft") && su27.categories.contains("Fighters") && su27.categories.contains("none"));
		// The shipped file holds 32 image keys: 8 items with 4 originals each, which the loop
		// below checks.
		assertEquals(32, tracker.getDatabase().keyCount());
		for (String name : List.of("M1 Abrams", "Leopard 2", "T-90", "Challenger 2", "F-16 Fighting Falcon", "Su-27", "AH-64 Apache", "Mi-24")) {
			assertEquals(4, tracker.getDatabase().originalCount(name));
		}
		// Nothing has been downloaded, so the count of images on the device is 0 even though
		// originals are listed.
		assertEquals(0, tracker.getDatabase().totalCount());
		// The subcategories of Aircraft are stored in prefs under subCats.
		assertTrue(app.prefs.getString("subCats", "").contains("Aircraft<--8Fighters,Helicopters"));
	}

	@Test
	public void partitionSplitsByIncludedAndExcludedCategories() {
		// first holds items in Aircraft but not in Helicopters, which leaves two fighters. second
		// holds the other 6 items, and 2 + 6 accounts for all 8.
		Pair split = app.getTracker().getIndex().partition(Collections.singleton("Aircraft"), Collections.singleton("Helicopters"));
		assertEquals(List.of("F-16 Fighting Falcon", "Su-27"), names((List) split.first));
		assertEquals(6, ((List) split.second).size());
		// With the default game settings, all 8 items are included.
		assertEquals(8, ((List) app.getTracker().getIndex().partition(GameSettings.getIncludes(), GameSettings.getExcludes()).first).size());
	}

	@Test
	public void aLanguageChangeRebuildsTheDatabase() throws Exception {
		DataManager tracker = app.getTracker();
		assertEquals("Su-27", tracker.getIndex().get("Su-27").label);
		app.prefs.edit().putString("language", "de").commit();
		// Polls for up to 5 s (100 tries × 50 ms), because the rebuild runs in the background
		// after the language pref changes.
		for (int i = 0; i < 100 && tracker.getIndex().get("Su-27").label.equals("Su-27"); i++) {
			Thread.sleep(50);
		}
		assertEquals("Suchoi Su-27", tracker.getIndex().get("Su-27").label);
	}

	@Test
	public void aBuildKeepsTheNoMediaMarkerOnTheSdCard() {
		Host.storage(true);
		StorageHelper.getExternalCacheDirectory(app).mkdirs(); // as the first image saved there makes it
		// The constructor runs a build, and that build must keep the marker in the SD cache
		// folder.
		new DataManager(app);
		assertTrue(new File(StorageHelper.getExternalCacheDirectory(app), ".nomedia").exists());
	}

	private static List<String> names(List items) {
		List<String> names = new ArrayList<>();
		for (Object item : items) names.add(((ImageItem) item).name);
		// Sorting makes the comparison independent of the order partition returns.
		Collections.sort(names);
		return names;
	}
}
