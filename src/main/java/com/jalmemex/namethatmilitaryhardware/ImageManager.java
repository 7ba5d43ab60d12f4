/*
 * Decides where each quiz image is stored and reads it back. A name listed as base is read from
 * the packaged assets, as marked from the external cache, and as unseen from internal storage,
 * according to the tracker's database. The save, move and evict methods write or delete files and
 * shift names between the marked and unseen sets to match. selectImages turns each item's image
 * names into CandidateGroup objects, sorts them, shuffles the front of the list and deals names
 * out until a screen is full. Many choices here go through Math.random, so two calls on the same
 * state can give different results.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Loads, saves and moves the app's images between the assets, internal storage and the SD card.
 */
public final class ImageManager {
	
	private MyApp app;
	/**
	 * Running totals for asset decodes only. loadBitmap adds one load and its elapsed milliseconds
	 * to these for each asset it opens, so totalLoadTime / loadCount is the mean asset load time.
	 */
	public static double loadCount = 0;
	public static long totalLoadTime = 0;
	
	
	/**
	 * Construct a new ImageManager given an existing MyApp.
	 * @param app the application
	 */
	public ImageManager(MyApp app) {
		this.app = app;
	}
	
	/**
	 * Returns the fraction of images to process, given how many there are.
	 */
	private static float sampleFraction(int n) {
		// Larger stores get smaller fractions. For example, n = 60 reaches the n < 100 branch and
		// returns 0.3, so a caller that multiplies by n gets 18.
		if (n < 20) {
			return 0.75f;
		} 
		else if (n < 20) {
			return 0.5f;
		}
		else if (n < 50) {
			return 0.4f;
		}
		else if (n < 100) {
			return 0.3f;
		}
		else if (n < 500) {
			return 0.2f;
		}
		else {
			return 0.1f;
		}
	}
	
	/**
	 * Picks the source by asking the database about the name in a fixed order: base (asset), then
	 * marked (external), then unseen (internal). A name in none of these sets returns null.
	 * inSampleSize goes to the decoder, so a value of 2 gives half the width and half the height.
	 * Failures are logged and return null instead of throwing.
	 */
	public Bitmap loadBitmap(String filename, int inSampleSize) {
		if (filename == null) {
			Log.e("wtf", "getImageAsBitmap was passed null for ");
		}
		Bitmap decodedBitmap = null; 
		if (app.getTracker().getDatabase().isBase(filename)) {
			long start = System.currentTimeMillis();
			InputStream assetInputStream = null;
			try {
				// Asset bytes are stored XORed, and xorBytes changes the same array in place
				// before it is decoded.
				assetInputStream = app.getAssets().open("images2/" + filename);
				byte[] xoredBytes = StorageHelper.readAllBytes(assetInputStream);
				StorageHelper.xorBytes(xoredBytes);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = inSampleSize;
				// inMutable only exists from API 11 on, hence the version check.
				if (AppHelper.getSdkVersion() >= 11) {
					options.inMutable = true;
				}
				decodedBitmap = BitmapFactory.decodeByteArray(xoredBytes, 0, 
					xoredBytes.length, options);
				if (AppHelper.getSdkVersion() >= 11) {
					StorageHelper.discardBitmap(decodedBitmap);
				}
				if (decodedBitmap == null) {
					Log.w("wtf", "imageman bm is returning null assets");
				}
			}
			catch(IOException e) {
				Log.e("wtf", "ioexception in imageman while getting " + filename);
			}
			// The time is recorded even when an IOException was caught, so failed opens also count
			// toward the totals.
			long end = System.currentTimeMillis();
			long t = end-start;
			loadCount += 1;
			totalLoadTime += t;
		}
		else if (app.getTracker().getDatabase().isMarked(filename)) {
			decodedBitmap = StorageHelper.loadExternalBitmap(app, filename, inSampleSize);
			if (decodedBitmap == null) {
				Log.w("wtf", "imageman bm is returning null external " + filename + "  sampleSize:" + inSampleSize);
			}
		}
		else if (app.getTracker().getDatabase().isUnseen(filename)) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			if (AppHelper.getSdkVersion() >= 11) {
				options.inMutable = true;
			}
			decodedBitmap = StorageHelper.loadInternalBitmap(app, filename, options);
			if (decodedBitmap == null) {
				Log.w("wtf", "imageman bm is returning null internal " + filename + "  sampleSize:" + inSampleSize);
			}
		}
		if (decodedBitmap == null) {
			Log.w("wtf", "imageman bm is returning null");
		}
		return decodedBitmap;
	}
	
	/**
	 * Decodes at full size (sample 1). Passing the app resources lets BitmapDrawable take the
	 * display density.
	 */
	public Drawable loadDrawable(String filename) {
		Drawable drawable = null;
		Bitmap b = loadBitmap(filename, 1);
		if (b != null) {
			drawable = new BitmapDrawable(app.getResources(), b);
		}
		if (drawable == null) {
			Log.w("wtf", "imageman getImageAsDrawable is returning null");
		}
		return drawable;
	}
	
	/**
	 * Returns up to screenSize image names. It fills from the included items first and turns to
	 * the excluded ones only if the screen is still short. difficulty is the stored preference
	 * (default 50) divided by 5. A group's distance is how far its item's index is from that
	 * value, so with difficulty 10 an item of index 7 gets distance 3.
	 */
	public List selectImages(List includes, List excludes, int screenSize) {
		List result = new ArrayList();
		List<CandidateGroup> candidates = new ArrayList<CandidateGroup>();
		
		int difficulty = app.prefs.getInt("difficulty", 50) / 5;

		for (int i = 0; i < includes.size(); i++) {
			ImageItem item = (ImageItem) includes.get(i);
			
			// Items whose list is null or empty get no group. In each group, weight is the variant
			// count and bonus the base count, so ratio = baseCount / (1 + variants).
			List possibilities = app.getTracker().getDatabase().pickDistractors(item.name, 100);
	
			if (possibilities != null) {
				float variants = app.getTracker().getDatabase().variantCount(item.name);
				float baseCount = app.getTracker().getDatabase().baseSize(item.name);
				
				if (possibilities.size() > 0) {
					candidates.add(new CandidateGroup(variants, baseCount, possibilities, 
						 Math.abs(item.index - difficulty)));
				}
			}
		}
		
		// The sort puts groups with zero weight ahead of those with some weight, then smaller
		// distance, then larger ratio.
		Collections.sort(candidates);
		// Positions 0 through limit + 1 are each swapped with a random index anywhere in the list.
		// For screenSize 12 the limit is 3, so the first five slots are shuffled and later slots
		// move only when a swap lands on them.
		int randomizationLimit = (int)(screenSize * 0.25f);
		for (int i = 0; i < candidates.size(); i++) {
			Collections.swap(candidates, i, (int)(Math.random() * candidates.size()));
			if (i > randomizationLimit) {
				break;
			}
		}
		
		if (candidates.size() > 0) {
			outer:
			for (int j = 0; j < 9; j++) {
				for (int i = 0; i < candidates.size(); i++) {
					String s = candidates.get(i).takeRandomName();
					if (s != null) {
						result.add(s);
					}
					if (result.size() >= screenSize) {
						break outer;
					}
				}
			}
		}
		
		// This pass runs the same grouping, sorting, shuffling and dealing over the excluded items
		// only. It appends to the names already chosen.
		if (result.size() < screenSize) {
			candidates.clear();
			for (int i = 0; i < excludes.size(); i++) {
				ImageItem item = (ImageItem) excludes.get(i);
				
				List possibilities = app.getTracker().getDatabase().pickDistractors(item.name, 100);
		
				if (possibilities != null) {
					float variants = app.getTracker().getDatabase().variantCount(item.name);
					float baseCount = app.getTracker().getDatabase().baseSize(item.name);
					
					if (possibilities.size() > 0) {
						candidates.add(new CandidateGroup(variants, baseCount, possibilities, 
							 Math.abs(item.index - difficulty)));
					}
				}
			}
			
			Collections.sort(candidates);
			randomizationLimit = (int)(screenSize * 0.25f);
			for (int i = 0; i < candidates.size(); i++) {
				Collections.swap(candidates, i, (int)(Math.random() * candidates.size()));
				if (i > randomizationLimit) {
					break;
				}
			}
			
			outer:
			for (int j = 0; j < 9; j++) {
				for (int i = 0; i < candidates.size(); i++) {
					String s = candidates.get(i).takeRandomName();
					if (s != null) {
						result.add(s);
					}
					if (result.size() >= screenSize) {
						break outer;
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * The unseen list is shuffled and its first share is taken, plus one, capped at the list size.
	 * For example, 60 names give (int)(0.3 × 60) + 1 = 19 moves.
	 */
	public void moveImagesToSdCard() {
		List toMove = new ArrayList();
		List allInternal = app.getTracker().getDatabase().unseenList();
		Collections.shuffle(allInternal);
		
		int chosenCount = (int)(sampleFraction(allInternal.size()) * allInternal.size());
		chosenCount = Math.min(1 + chosenCount, allInternal.size());
		
		for (int i = 0; i < chosenCount; i++) {
			toMove.add(allInternal.get(i));
		}
		
		for (Iterator it = toMove.iterator(); it.hasNext();) {
			// Because && short-circuits, the external space query runs only when the one-in-five
			// draw passes. If that space is below the minimum, the loop stops and the remaining
			// names stay internal.
			if (Math.random() < 0.2 && StorageHelper.getExternalAvailableMb() < AppHelper.getMinFreeExternalMb()) {
				Log.v("wtf", "breaking toMove loop in MoveToSdCard");
				break;
			}
			String name = (String) it.next();
			Bitmap bm = loadBitmap(name, 1);
			// A name that fails to decode is skipped and remains in the unseen set.
			if (bm == null) {
				Log.v("wtf", "in imageMan moveToSdCard() bm is null " + name);
				continue;
			}
			
			// The internal copy is deleted only once the external write succeeded.
			if (StorageHelper.saveCachedBitmap(app, name, bm) && StorageHelper.externalFileExists(app, name)) {
				StorageHelper.deleteInternalFile(app, name);
				// The name moves from unseen to marked, so later loadBitmap calls read it from
				// external storage.
				app.getTracker().getDatabase().removeUnseen(name);
				app.getTracker().getDatabase().addMarked(name);
			}
			else {
				Log.v("wtf", "failed to move a file to sd card :" + name);
			}
		}
	}
		
	/**
	 * Free-space figures come from values cached in prefs; the storage is not queried here. Above
	 * 3000 free internal megs one save in four skips the card, above 1500 one in five, above 500
	 * one in ten, and above 100 one in twenty. The default of -1 never skips it.
	 */
	public void saveImage(Bitmap bm, String imageName) {
		boolean trySdCard = true;
		
		if (bm == null) {
			Log.v("wtf", "NULL!!! saveImage called with " + imageName + "  null bm? " + (bm == null));
			return;
		}
		AppHelper.showScaledMessageIfVerbose("14", app, app, "saving image " + imageName);
		float freeInternal = app.prefs.getFloat(AppHelper.freeInternalMegsKey, -1.0f);
		
		// the more free internal space, the more often the SD card is skipped
		if (freeInternal > 3000) {
			if (Math.random() < 0.25) {
				trySdCard = false;
			}
		}
		else if (freeInternal > 1500) {
			if (Math.random() < 0.2) {
				trySdCard = false;
			}
		}
		else if (freeInternal > 500) {
			if (Math.random() < 0.1) {
				trySdCard = false;
			}
		}
		else if (freeInternal > 100 && Math.random() < 0.05) {
			trySdCard = false;
		}
		
		// Internal storage is used when the card was skipped, is not writeable, or lacks space. A
		// failed external write is not retried internally. A name joins a set only when its own
		// write reports success.
		if (trySdCard && app.prefs.getBoolean(AppHelper.sdCardWriteableKey, false) && 
				app.prefs.getFloat(AppHelper.freeExternalMegsKey, 0f) > AppHelper.getMinFreeExternalMb()){
				if (StorageHelper.saveCachedBitmap(app, imageName, bm)) {
					app.getTracker().getDatabase().addMarked(imageName);
				}
		}
		else if (app.prefs.getFloat(AppHelper.freeInternalMegsKey, 0f) > AppHelper.getMinFreeInternalMb()) {
			if (StorageHelper.writeInternalBitmap(app, bm, imageName)) {
				app.getTracker().getDatabase().addUnseen(imageName);
			}
		}
		else {
			Log.e("wtf", "can not write " + imageName + " .. not enough space");
		}
	}
	
	/**
	 * Returns the copy in the external app directory if that file exists. Otherwise it returns the
	 * external cache path, first writing the bitmap there when the name is not already marked. The
	 * cache File is returned whether or not that save succeeded.
	 */
	public File getImageFile(String imageName) {
		File dir = StorageHelper.getExternalAppDirectory(app);
		File file;
		if (dir.exists()) {
			file = new File(dir, imageName);
			if (file.exists()) {
				return file;
			}
		}

		if (!app.getTracker().getDatabase().isMarked(imageName)) {
			Bitmap b = app.getTracker().getProgress().loadBitmap(imageName, 1);
			StorageHelper.saveCachedBitmap(app, imageName, b);
		}
		
		File externalCache = StorageHelper.getExternalCacheDirectory(app);
		file = new File(externalCache, imageName);
		return file;
	}
	
	/**
	 * Takes the same sampled share as moveImagesToSdCard, but from the marked names. The external
	 * copy is deleted, and the name moved from marked to unseen, only after the internal write
	 * succeeds and the file is found. The random check here guards internal free space.
	 */
	public void moveImagesFromSdCard() {
		List toMove = new ArrayList();
		List allExternal = app.getTracker().getDatabase().markedList();
		Collections.shuffle(allExternal);
		
		int chosenCount = (int)(sampleFraction(allExternal.size()) * allExternal.size());
		chosenCount = Math.min(1 + chosenCount, allExternal.size());
		
		for (int i = 0; i < chosenCount; i++) {
			toMove.add(allExternal.get(i));
		}
		
		for (Iterator it = toMove.iterator(); it.hasNext();) {
			if (Math.random() < 0.2 && StorageHelper.getInternalAvailableMb() < AppHelper.getMinFreeInternalMb()) {
				break;
			}
			String name = (String) it.next();
			Bitmap bm = loadBitmap(name, 1);
			if (bm == null) {
				Log.v("wtf", "in imageMan moveFromSdCard() bm is null " + name);
				continue;
			}
			
			if (StorageHelper.writeInternalBitmap(app, bm, name) && StorageHelper.internalFileExists(app, name)) {
				StorageHelper.deleteExternalFile(app, name);
				app.getTracker().getDatabase().removeMarked(name);
				app.getTracker().getDatabase().addUnseen(name);
			}
			else {
				Log.v("wtf", "failed to move file from SD card");
			}
		}
	}
	
	/**
	 * partition(...).second holds the items that do not match the current includes and excludes,
	 * and it feeds the priority bonus below.
	 */
	public void evictInternalImages() {
		List nonMatchingItems = (List) 
		app.getTracker().getIndex().partition(GameSettings.getIncludes(), GameSettings.getExcludes()).second;
		
		int storedCount = app.getTracker().getDatabase().unseenCount();
		// For example, 200 stored images give deleteLimit 1 + 40 = 41. The loop stops only once
		// count exceeds the limit, so up to 42 files are deleted.
		int deleteLimit = (int)(1 + storedCount * sampleFraction(storedCount));

		// collect the names of the items that do not match the current settings
		Set nonMatchingNames = new TreeSet();
		for (Iterator it = nonMatchingItems.iterator(); it.hasNext();) {
			ImageItem item = (ImageItem) it.next();
			nonMatchingNames.add(item.name);
		}

		// order the stored images by priority; higher priorities are removed first.
		Map prioritized = new TreeMap();
		for (Iterator it = app.getTracker().getDatabase().unseenList().iterator(); it.hasNext();) {
			String s = (String) it.next();
			// A name scores 50 if recents holds it as an item, plus 10 as a query, plus 10 if it
			// belongs to a non-matching item, so the range is 0 to 70.
			double priority = 0;
			if (app.getTracker().getRecents().containsItem(s)) {
				priority = 50;
			}
			if (app.getTracker().getRecents().containsQuery(s)) {
				priority += 10;
			}
			if (nonMatchingNames.contains(AppHelper.decodeUnderscores(s))) {
				priority += 10;
			}
			// Negating the key makes the TreeMap's ascending order visit the highest priority
			// first. The random fraction, below 1, breaks ties without crossing into another
			// 10-point band. It also makes repeated keys unlikely, which matters because put would
			// replace the earlier name.
			double key = (-1) * (priority + Math.random());
			prioritized.put(key, s);
		}
		
		int count = 0;

		// then delete files in that order and drop them from the internal list.
		for (Iterator it = prioritized.keySet().iterator(); it.hasNext();) {
			if (count > deleteLimit) {
				break;
			}
			Double d = (Double) it.next();
			String s = (String) prioritized.get(d);
			
			StorageHelper.deleteInternalFile(app, s);
			app.getTracker().getDatabase().removeUnseen(s);
			count++;
		}
	}
	
	/**
	 * Runs on a new thread so the caller does not wait for the network. It tries the high-res
	 * download first, then a folder matching the screen size, and finally the locally loaded
	 * bitmap. Whatever was obtained is saved externally.
	 */
	public void downloadImage(final String filename) {
		Thread t = new Thread(new Runnable() {
		    @Override
		    public void run() {
				Bitmap bitmap = Analytics.getRemoteHighResImage(filename, 15000, app, 0);
				if (bitmap == null) {
					// A width of 600 or more selects large/, 320 or less selects small/, and
					// anything else medium/. With no stored width, the default 0 picks small/.
					String path = "medium/";
				    int w = app.prefs.getInt("width", 0);
					if (w >= 600) {
						path = "large/";
					}
					else if (w <= 320) {
						path = "small/";
					}
						
					if (!path.startsWith("large")) {
						// retry from the folder matching the screen size, except on large screens
						bitmap = Analytics.getRemoteQuizImage(filename, 6000, app, 0, path);
					}
				}
				if (bitmap == null) {
					// even if all the downloading fails, we aren't marking it as such.
					bitmap = loadBitmap(filename, 1);
				}
				StorageHelper.saveExternalBitmap(app, filename, bitmap);
		    }
		  });

		  t.start();
	}
	
	/**
	 * Uses the same priority order and delete count as evictInternalImages, but works on the
	 * marked set and deletes external files.
	 */
	public void evictExternalImages() {
		Pair pair = app.getTracker().getIndex().partition(GameSettings.getIncludes(), GameSettings.getExcludes());
		List nonMatchingItems = (List) pair.second;
		
		int storedCount = app.getTracker().getDatabase().markedCount();
		int deleteLimit = (int)(1 + storedCount * sampleFraction(storedCount));

		// collect the names of the items that do not match the current settings
		Set nonMatchingNames = new TreeSet();
		for (Iterator it = nonMatchingItems.iterator(); it.hasNext();) {
			ImageItem item = (ImageItem) it.next();
			nonMatchingNames.add(item.name);
		}

		// order the stored images by priority; higher priorities are removed first.
		Map prioritized = new TreeMap();
		for (Iterator it = app.getTracker().getDatabase().markedList().iterator(); it.hasNext();) {
			String s = (String) it.next();
			double priority = 0;
			if (app.getTracker().getRecents().containsItem(s)) {
				priority = 50;
			}
			if (app.getTracker().getRecents().containsQuery(s)) {
				priority += 10;
			}
			if (nonMatchingNames.contains(AppHelper.decodeUnderscores(s))) {
				priority += 10;
			}
			double key = (-1) * (priority + Math.random());
			prioritized.put(key, s);
		}
		
		int count = 0;

		// then delete files in that order and drop them from the external list.
		for (Iterator it = prioritized.keySet().iterator(); it.hasNext();) {
			if (count > deleteLimit) {
				break;
			}
			Double d = (Double) it.next();
			String s = (String) prioritized.get(d);
			
			StorageHelper.deleteExternalFile(app, s);
			app.getTracker().getDatabase().removeMarked(s);
			count++;
		}
	}
	
	/**
	 * Counts images for the items that match the current settings. Items with at least one variant
	 * add to size, and the total is capped at 4.25 per such item. For example, 10 items with 47
	 * variants give min(47, (int)42.5) = 42.
	 */
	public int updateMatchingImageCount() {
		Set includes = GameSettings.getIncludes();
		Set excludes = GameSettings.getExcludes();
		List matchingItems = (List) 
		app.getTracker().getIndex().partition(includes, excludes).first;
		int size = 0;
		int times = 0;
		for (Iterator it = matchingItems.iterator(); it.hasNext();) {
			ImageItem item = (ImageItem) it.next();
			int variants = app.getTracker().getDatabase().variantCount(item.name);
			if (variants > 0) {
				size++;
			}
			times += variants;
		}
		if (times > size * 4.25f) {
			times = (int)(size * 4.25f);
		}
		// commit writes the preference synchronously, so the cached count is stored before it is
		// returned.
		app.prefs.edit().putInt("numMatchingImagesOnDevice", times).commit();
		return times;
	}
}
