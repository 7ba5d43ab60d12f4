/*
 * Covers the gallery opened from Menu's search button, with images served by the local test
 * server. startMenu waits until the sync has recorded wifi, taken the image path from the config
 * and swapped in a rebuilt database, so later image fetches can succeed. The tests check
 * thumbnails, fuzzy search, the clear button and category filtering, that messages for images
 * outside the list are ignored, and the item detail's paging, wiki, save, share and rate actions.
 * A last test ranks labels with FuzzyMatcher directly. GameReviewTest reuses startMenu and
 * hasImage.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.device(true);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts Menu as the app does and lets its sync find the network, take the config and rebuild from the data file. */
	static Menu startMenu() throws Exception {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		MyApp app = (MyApp) menu.getApplication();
		QuestionPool built = app.getTracker().getDatabase();
		// All three conditions are needed: the network is wifi, imagePath1 has been filled from
		// the remote config, and the database object differs from the one built at launch, which
		// shows the rebuild from the data file has finished.
		Host.until(() -> app.prefs.getString("network", "").equals("wifi") && app.prefs.getString("imagePath1", "").startsWith("http")
				&& app.getTracker().getDatabase() != built, 20000);
		// Closes the popup Menu shows on start, so later getLatestDialog calls see the test's own
		// dialogs.
		ShadowDialog.getLatestDialog().dismiss();
		return menu;
	}

	static GalleryAct openGallery(Menu menu) {
		menu.findViewById(R.id.searchButton).performClick();
		return Robolectric.buildActivity(GalleryAct.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	static boolean hasImage(ImageView view) {
		// A thumbnail counts as loaded only when its drawable is a RoundedBitmapDrawable. Any
		// other drawable counts as not loaded yet.
		return view.getDrawable() instanceof RoundedBitmapDrawable;
	}

	private static List<String> labels(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) out.add(((ImageItem) list.getItemAtPosition(i)).label);
		return out;
	}

	private static ImageView thumbnail(ListView list, int position) {
		// List children are indexed from the first visible row. With first visible 3, position 7
		// is child 4.
		return list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.itemHolderImageView);
	}

	/**
	 * Depth-first search of the view tree for a view with this id and exact text. It casts to
	 * TextView whenever the id matches, so the id must only be used on TextViews.
	 */
	private static View find(View view, int id, String text) {
		if (view.getId() == id && ((TextView) view).getText().toString().equals(text)) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), id, text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void galleryShowsThumbnailsSearchesFuzzilyClearsAndFollowsCategories() throws Exception {
		GalleryAct gallery = openGallery(startMenu());
		ListView list = gallery.findViewById(R.id.listView1);
		Host.until(() -> list.getChildCount() > 0 && hasImage(thumbnail(list, 0)), 15000);
		DataManager tracker = ((MyApp) gallery.getApplication()).getTracker();
		QuestionPool before = tracker.getDatabase();
		int known = before.totalCount();
		tracker.rebuildDatabaseAsync(); // as on a new data file or language: the downloaded images are found again
		Host.until(() -> tracker.getDatabase() != before, 5000);
		// The rebuild finds the images already on disk again, so the count never drops.
		assertTrue(tracker.getDatabase().totalCount() >= known);
		assertEquals(Arrays.asList("AH-64 Apache", "Challenger 2", "F-16 Fighting Falcon", "Leopard 2", "M1 Abrams", "Mi-24", "Su-27", "T-90"), labels(list));
		list.setSelection(7);
		// Scrolling to the last item checks that rows recycled into view load their own
		// thumbnails.
		Host.until(() -> list.getLastVisiblePosition() == 7 && hasImage(thumbnail(list, 7)), 15000);

		((EditText) gallery.findViewById(R.id.searchFieldEditText)).setText("leopadr");
		Host.until(() -> labels(list).get(0).equals("Leopard 2"), 3000);
		// Search reorders but does not filter: all 8 items stay, with the best match first even
		// for a misspelling.
		assertEquals(8, list.getCount());
		View clear = gallery.findViewById(R.id.searchButtonClear);
		assertEquals(View.VISIBLE, clear.getVisibility());
		clear.performClick();
		Host.run(200);
		assertEquals("", ((EditText) gallery.findViewById(R.id.searchFieldEditText)).getText().toString());
		// Clearing empties the field, hides the clear button and restores alphabetical order.
		assertEquals(View.GONE, clear.getVisibility());
		assertEquals("AH-64 Apache", labels(list).get(0));

		gallery.findViewById(R.id.searchButtonCats).performClick();
		Host.run(200);
		View tanks = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.categoryHolderTextView, "Tanks");
		while (tanks.findViewById(R.id.categoryHolderLLInclude) == null) tanks = (View) tanks.getParent();
		tanks.findViewById(R.id.categoryHolderLLInclude).performClick();
		Host.run(300);
		// Including Tanks narrows the list to the four tanks.
		assertEquals(Arrays.asList("Challenger 2", "Leopard 2", "M1 Abrams", "T-90"), labels(list));
	}

	@Test
	public void anImageArrivingForAnItemOutsideTheListChangesNothing() throws Exception {
		// Stored before the gallery opens, so its list holds only tanks.
		GameSettings.saveIncludes(Collections.singleton("Tanks"));
		GalleryAct gallery = openGallery(startMenu());
		// Su-27 is not in the tank list, so this image message must leave the list as it is.
		gallery.handler.sendMessage(gallery.handler.obtainMessage(0, "gotAnImage:Su-27__1.jpg")); // a distractor's download
		Host.run(100);
		assertEquals(Arrays.asList("Challenger 2", "Leopard 2", "M1 Abrams", "T-90"), labels(gallery.findViewById(R.id.listView1)));
	}

	@Test
	public void itemDetailStepsThroughImagesAndOpensWikiSavesSharesAndRates() throws Exception {
		GalleryAct gallery = openGallery(startMenu());
		ListView list = gallery.findViewById(R.id.listView1);
		Host.until(() -> list.getChildCount() > 0 && hasImage(thumbnail(list, 0)), 15000);
		DataManager tracker = ((MyApp) gallery.getApplication()).getTracker();
		// The variant count before opening, so the images that opening queues can be detected.
		int before = tracker.getDatabase().variantCount("AH-64 Apache");
		list.performItemClick(list.getChildAt(0), 0, 0);
		Host.run(200);
		View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("AH-64 Apache", ((TextView) detail.findViewById(R.id.slideShowNameTextView2)).getText().toString());
		View image = ((ViewGroup) detail.findViewById(R.id.trvHolder)).getChildAt(0);
		assertTrue(hasImage((ImageView) ((ImageSwitcher) ((ViewGroup) image).getChildAt(0)).getCurrentView()));
		// The long press reports which file is shown, because the image view itself does not
		// expose a file name.
		String first = shownImage(gallery, image);
		assertTrue(first.startsWith("AH-64_Apache__"));
		Host.until(() -> tracker.getDatabase().variantCount("AH-64 Apache") > before, 10000); // opening queued the missing images

		detail.findViewById(R.id.slideShowNextButton).performClick();
		String second = shownImage(gallery, image);
		assertTrue(second.startsWith("AH-64_Apache__"));
		// Next must show a different file of the same item, and Back returns to the first.
		assertNotEquals(first, second);
		detail.findViewById(R.id.slideShowBackButton).performClick();
		assertEquals(first, shownImage(gallery, image));

		detail.findViewById(R.id.slideShowWikiLinkButton).performClick();
		Intent wiki = shadowOf(gallery).getNextStartedActivity();
		assertEquals("http://en.wikipedia.org/wiki/Boeing_AH-64_Apache", wiki.getStringExtra("url"));
		// The wiki button's url extra is what WebViewActivity loads.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, wiki).setup().get();
		assertEquals(wiki.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.webView1)).getLastLoadedUrl());

		detail.findViewById(R.id.downloadButtonInGame).performClick();
		assertEquals("The image is being saved to the folder 'NameThatMilitaryHardware'",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The saved file keeps the shown image's name, inside the app folder on external storage.
		File saved = new File(StorageHelper.getExternalAppDirectory(gallery), first);
		Host.until(() -> saved.length() > 0, 10000);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// inJustDecodeBounds reads only the size, so the width can be checked without decoding the
		// whole image.
		BitmapFactory.decodeFile(saved.getPath(), bounds);
		assertEquals(800, bounds.outWidth); // the high-res image from the server

		detail.findViewById(R.id.emailImageButtonInGame).performClick();
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		// Sharing wraps a jpeg SEND intent in a chooser. The stream is the file just saved.
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Long-presses the detail's image, which opens RateImage for the image shown. */
	private static String shownImage(GalleryAct gallery, View image) {
		image.performLongClick();
		Intent rate = shadowOf(gallery).getNextStartedActivity();
		assertEquals(RateImage.class.getName(), rate.getComponent().getClassName());
		// The RateImage intent carries the shown image's file name in passedFileName.
		return rate.getStringExtra("passedFileName");
	}

	@Test
	public void fuzzySearchRanksTheMeantItemFirstDespiteMisspellings() {
		String[] labels = {"AH-64 Apache", "Challenger 2", "F-16 Fighting Falcon", "Leopard 2", "M1 Abrams", "Mi-24", "Su-27", "T-90"};
		String[][] cases = {{"abrams", "M1 Abrams"}, {"Abarms", "M1 Abrams"}, {"leopadr", "Leopard 2"}, {"chalenger", "Challenger 2"},
				{"falcon fighting", "F-16 Fighting Falcon"}, {"SU-27", "Su-27"}, {"mi 24", "Mi-24"}, {"apace", "AH-64 Apache"}};
		// Each query gets a new matcher, which scores all 8 labels. Sorting the RankedEntries puts
		// the lowest score first, and that entry must be the item the query meant.
		for (String[] c : cases) {
			FuzzyMatcher matcher = new FuzzyMatcher(c[0]);
			List<RankedEntry> ranked = new ArrayList<>();
			for (String label : labels) {
				ranked.add(new RankedEntry(new ImageItem(label, label, null, "none", new HashSet()), matcher.score(label, new StringBuilder())));
			}
			Collections.sort(ranked);
			assertEquals(c[0], c[1], ranked.get(0).item.label);
		}
		// One StringBuilder is reused across every score call, so the matcher must not depend on
		// it starting empty.
		StringBuilder sb = new StringBuilder();
		FuzzyMatcher matcher = new FuzzyMatcher("abrams");
		// A lower score is a better match: the exact word beats the transposed spelling, which
		// beats an unrelated label.
		assertTrue(matcher.score("M1 Abrams", sb) < matcher.score("M1 Abarms", sb));
		assertTrue(matcher.score("M1 Abarms", sb) < matcher.score("Leopard 2", sb));
		assertTrue(matcher.score("Leopard 2", sb) < matcher.score("a".repeat(50), sb)); // a word as long as the buffers
	}
}
