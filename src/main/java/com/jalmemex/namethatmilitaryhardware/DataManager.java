package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class DataManager implements PrefsStore.OnKeyChangedListener {
	MyApp app;
	private QuestionPool database = null;
	private volatile boolean building = false;
	private ImageCatalog index = null;
	private RecentItems recents = null;
	private ImageManager progress = null;
	private volatile boolean progressLoading = false;
	private GameManager game = null;
	
	// Synchronized, so two rebuild threads that both saw building unset build one after the other.
	private synchronized void buildDatabase() {
		float catRank = 0.0f;
		building = true;
		
		Context context = app.getApplicationContext();

		//make a set of img names the database knows about		
		Set<String> validKeys = new HashSet<String>(512);
		
		//get the name of the language we're running in
		String lang = app.prefs.getString("language", "");
		
		Map<String, Pair<String, String>> localTranslations = null;
		
		InputStream inputStream = null;
		
		// English needs no translation file; other languages map a wiki page to a translated
		// category name and page, one "page:-:name:-:page" line each.
		if (!lang.equals("en")){
			localTranslations = new HashMap<String, Pair<String, String>> ();
			
			String langfile = lang + "-wiki.txt";
			
			try {
				inputStream = context.getAssets().open("langs_wiki/" + langfile);
				InputStreamReader isr = new InputStreamReader(inputStream);
				BufferedReader buffin = new BufferedReader(isr, 65536);
				
				String line;
				//one line at a time
				while( (line = buffin.readLine()) != null ){
					line = line.trim(); //get rid of whitespace before and after
					
					if (line.startsWith("#")) continue; //comment, skip
					
					// Lines shorter than 7 characters cannot hold a usable entry and are skipped
					// in both files.
					if (line.length() < 7) continue; // too short to be useful, skip
					
					//a:-:b:-:c
					if (line.contains(":-:")){
						String[] parts = line.split(":-:");
						if (parts.length == 3){
							Pair<String, String> names = 
								new Pair<String, String> (parts[1], parts[2]);
							localTranslations.put(parts[0], names);
						}
					}
				}
				buffin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		boolean bAlreadyWroteSubCats = false; //only write these once
		
		//the txt file of cats and uris
		if ( app.getFileStreamPath("cats_and_urls_and_images.txt").exists()){ //does a downloaded file exist?
			try {
				inputStream = context.openFileInput("cats_and_urls_and_images.txt"); //grab it
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		} else { //or should we just use the one in res/raw?
			try {
				inputStream = app.getResources().openRawResource(R.raw.cats_and_urls_and_images);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}

    	//a map of contents of categories.
    	//string = name of category
    	//set = set of names of images
    	Map<String, Set<String>> catuid = new HashMap<String, Set<String>>(512);
    	
    	List<ImageItem> catList = new ArrayList<ImageItem>(512);
    	Map<String, ImageItem> mapCatList = new HashMap<String, ImageItem> ();
    	
    	if (inputStream != null){

        	//make an input stream of it
        	InputStreamReader inreader = new InputStreamReader(inputStream);
        	
        	//bigger buffer for faster reading
        	BufferedReader buff = new BufferedReader(inreader, 1024 * 64); //64 KB
        	
        	int counter = 0;
        	
        	StringBuilder subCats = new StringBuilder();
    		StringBuilder catKeyBuilder = new StringBuilder();
    		
    		PrefsStore.PrefsEditor editor = app.prefs.edit();

    		try{
    			String line;
            	while( (line = buff.readLine()) != null ){
            		line = line.trim(); //get rid of whitespace before and after
            		        		
            		if (line.startsWith("#")) continue; //comment, skip
            		
            		if (line.length() < 7) continue; // too short to be useful, skip
            		
            		// Starts at index 2 so a category name is at least two characters; pos > 1
            		// below is what marks a category line, so -1 (not found) falls through to
            		// image-line handling.
            		int pos = line.indexOf(":::", 2);
            		
            		//only process a couple of lines
            		counter++;
            		// Only the first 49 non-comment lines of length 7 or more are checked for
            		// settings and "<--8" markers; settings lines placed later are treated as
            		// image lines.
            		if (counter<50){
            			if (line.contains("<--8")){
            				subCats.append(line + "\n"); //we need specially formatted comments for later in EditPrefs
            			}
            			
            			//put these values into shared prefs
            			if (line.startsWith("catWeight:")){
            				String parts[] = line.split("::");
            				Float value = Float.valueOf( parts[1].trim() );
            				editor.putFloat( parts[0].trim(), value);
            			} else if (line.startsWith("tokensToIgnore:")){
            				line = line.replace("tokensToIgnore:", ""); //fix this line to remove the "useful" stuff
            				editor.putString("tokensToIgnore", line.toLowerCase(Locale.US));
            			} else if (line.startsWith("userVisibleCats:")){
            				line = line.replace("userVisibleCats:","");
            				// Collapses runs of spaces and the spaces next to commas so each name
            				// splits cleanly.
            				while (line.contains("  ")){ //while there are 2 spaces in the line
            					line = line.replace("  ", " "); // replace double spaces with single
            				}
            				line = line.replace(", ", ",");
            				line = line.replace(" ,", ",");
            				
            				Set<String> vis = new TreeSet<String>(); //uses natural string order
            				String[] parts = line.split(",");
            				for (int i = 0; i < parts.length; i++){
            					vis.add(parts[i]);
            				}
            				
            				editor.putString("userVisibleCats", GameSettings.joinSet(vis) );
            				
            				//now that we have the list of categories, use it to make sure that what we showed before
            				//isn't being referenced in the includes and excludes lists anymore.
            				Set<String> incl = GameSettings.getIncludes();
            				Set<String> excl = GameSettings.getExcludes();
            				List<String> toDelete = new ArrayList<String>(2);
            				
            				// Include and exclude filters naming categories that are no longer
            				// visible are removed; "none" is always kept.
            				for(String n : incl){
            					if ((n.equals("none")) || (vis.contains(n))) continue;
            					else toDelete.add(n); //can't remove now, it would ruin the iteration
            				}
            				for(String n : excl){
            					if ((n.equals("none")) || (vis.contains(n))) continue;
            					else toDelete.add(n); //delete the item. like this so that we don't ruin the iteration
            				}
            				
            				if (toDelete.size() > 0){ //only save when something was removed
	            				for(String s : toDelete){
	            					incl.remove(s);
	            					excl.remove(s);
	            				}
	            				
	            				GameSettings.saveIncludes(incl);
	            				GameSettings.saveExcludes(excl);
            				}
        				} else if (line.startsWith("placeHolderCats:")){
        					line = line.replace("placeHolderCats:","");
            				while (line.contains("  ")){ //while there are 2 spaces in the line
            					line = line.replace("  ", " "); // replace double spaces with single
            				}
            				line = line.replace(", ", ",");
            				line = line.replace(" ,", ",");
            				
            				Set<String> ph = new TreeSet<String>(); //uses natural string order
            				String[] parts = line.split(",");
            				for (int i = 0; i < parts.length; i++){
            					ph.add(parts[i]);
            				}
            				
            				editor.putString("placeHolderCats", GameSettings.joinSet(ph) );
        				}
            		}
            		
            		//lines with ":::" define a category: name:::images:::wiki page
                	if (pos > 1){
                		// The settings editor is committed once, at the first category line, so
                		// every setting must appear before the first category line or it is never
                		// saved.
                		if (!bAlreadyWroteSubCats){ //don't write this a million times

                			if (subCats.length() > 0){
                				editor.putString("subCats", subCats.toString()); //do this first
                			}
                			editor.commit(); //do this after putting everything to change, so it saves atomically
                			
    	        			bAlreadyWroteSubCats = true;
                		}
                		
                		// Searching from length-6 backwards means a second ":::" must leave at
                		// least a few characters after it; if it finds only the first ":::", pos
                		// equals lastPos and the line is skipped.
                		int lastPos = line.lastIndexOf(":::", line.length() - 6);
                		if (pos == lastPos) continue; //skip ill-formatted lines
                		
                		String catName = line.substring(0, pos);
                		String wikiPage = line.substring(lastPos + 3).replace("http://en.wikipedia.org/wiki/", "");
                		
                		// The first definition of a category wins; later lines with the same name
                		// are ignored, including their image lists.
                		if (catuid.keySet().contains(catName)) continue; //already seen. don't mix Sets.

                		int numCommas = 0;
                		for (int i = pos + 3; i < lastPos; i++){
                			if (line.charAt(i) == ',') numCommas++;
                		}
                		
                		// Sized so a HashSet with the default 0.75 load factor holds numCommas+1
                		// names without resizing, e.g. 8 commas gives capacity 11.
                		HashSet<String> imgNames = new HashSet<String>( (int)(numCommas/0.75f)+1 );
                		
                		//read in the image guids for later matching
            			int nextComma = 0;
            			int lastComma = pos+3;//skip 3 characters (first set of quotes) to get to next character
                		while (lastComma < lastPos){
                			//next position of comma is either next comma or it's the end (or it's invalid format and skip)
                			nextComma = Math.min(line.indexOf(",", lastComma), lastPos);
                			// Math.min already returns -1 when indexOf finds no comma, so the last
                			// name before ":::" is taken up to lastPos here.
                			if (nextComma < 0) nextComma = lastPos; // this is for the last one, that doesn't have a comma after it
                			
                			// Stops on an empty name between two adjacent commas, dropping any
                			// names after it in this line.
                			if (nextComma <= lastComma) break;
                			
                			String imgName = line.substring(lastComma, nextComma).trim();
                			imgNames.add(imgName);
                			
                			lastComma = nextComma+1; //move to next place and skip the comma
                		}

                		ImageItem ce;
                		if (lang.equals("en")) ce = new ImageItem(catName, catName, wikiPage, wikiPage, imgNames);
                		else {
                			if (localTranslations.keySet().contains(wikiPage)){ //we got a translated one
                				Pair<String,String> tr = localTranslations.get(wikiPage);
                				ce = new ImageItem(catName, tr.first, wikiPage, tr.second, imgNames);
                			}
                			else {
                				// In other languages a category with no translation for its wiki
                				// page is left out entirely; it gets no catuid entry, so its
                				// images are never counted as valid.
                				continue; //can't use it, no valid translation available
                			}
                		}
                		
        				catList.add(ce);
        				mapCatList.put(catName, ce);

        				// The image names read above go only into ImageItem; catuid starts
        				// empty and is filled by the image lines that follow.
        				catuid.put(catName, new HashSet<String>(3));
        				continue;
                	} //end category line
                	
                	// Image lines: anything not a category or settings line, except the end marker
                	// and lines ending in "~".
                	if (!line.equals("<-end->") && !line.endsWith("~")){
                		//image line: the category key is the name up to "__", with "_" read as a space
                		catKeyBuilder.delete(0, catKeyBuilder.length());
                		for (int i = 0; i < line.length(); i++){
                			char c = line.charAt(i);
                			if (c == '_'){
                				// A double underscore ends the category part, so
                				// "Main_Battle_Tank__3.jpg" gives the key "Main Battle Tank".
                				if (i < line.length() - 1 && line.charAt(i + 1) == '_') break;
                				catKeyBuilder.append(' ');
                			} else {
                				catKeyBuilder.append(c);
                			}
                		}
                		String catKey = catKeyBuilder.toString();
                		
                		//rank categories evenly (0 - 19) in the order their images first appear
                		ImageItem ce = mapCatList.get(catKey);
                		if (ce != null && ce.index == -1){
                			// Spreads first-seen categories over ranks 0 to 19. With 40 categories
                			// the divisor is 2, so the 1st gets (1/2 - 1/1024) = 0 and the 40th
                			// gets (40/2 - 1/1024) = 19; the 1/1024 keeps the last one below 20.
                			ce.index = (int) ((1.0f + catRank) / (mapCatList.size() / 20.0f) - 1/1024f);
                			catRank = 1.0f + catRank;
                		}
                		
                		// An image counts only if its category was accepted above; validKeys
                		// decides which files on disk are kept or deleted below.
                		if (catuid.keySet().contains(catKey) && !validKeys.contains(line)){
                			validKeys.add(line);
                			if (catuid.keySet().contains(catKey) && !catuid.get(catKey).contains(line)){
                				catuid.get(catKey).add(line);
                			}
                		}
                	}
            	} //end keep reading lines from file
    		} catch (IOException e){
    			e.printStackTrace();
    		} //end try block over read lines in text file of cats & uris
            
            // Runs only when a stream was opened, so inputStream is not null here; the translation
            // stream, if any, was reassigned above and is not closed.
            try {
            	inputStream.close();
            } catch (IOException e1) {
            	e1.printStackTrace();
            }
            
            //categories without any images get a random rank
            for (ImageItem ce : catList){
            	// Categories that no image line named are given a random rank in the same 0 to 19
            	// range.
            	if (ce.index == -1){
            		ce.index = (int) (Math.random() * 20.0);
            	}
            }
            
            Set<String> emptyCats = new HashSet<String>(6);
            //make sure to delete empty categories!
            for (String name : catuid.keySet()){
            	if (catuid.get(name).size() == 0){
            		emptyCats.add(name);
            	}
            }
            
            //deleting categories that have nothing. get rid of them
            for (String name : emptyCats){
            	catuid.remove(name);
            }
            
            if (emptyCats.size() > 0){
            	List<ImageItem> newCatList = new ArrayList<ImageItem>(catList.size());
            	for (ImageItem ce : catList){
            		if (!emptyCats.contains(ce.name)){
            			newCatList.add(ce);
            		}
            	}
            	
            	catList = newCatList;
            }
        } //end could open InputStream for reading cats and uris

    	Set<String> imgsForApk = new HashSet<String>(2);

		try {
			String[] inApp = context.getAssets().list("images2");
			imgsForApk = new HashSet<String>( (int)(inApp.length / 0.75f)+1 );
			for (int i = 0; i < inApp.length; i++){
				String name = inApp[i];
				if (validKeys.contains(name)){
					imgsForApk.add(name);
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
        
        //given a list of all files in internal data storage, put them into the "approved" lists
        //or delete them
        String[] internalPics = context.fileList(); //show all files in it
        // Sized at about 1/0.7 of the count so the set rarely grows while filled.
        Set<String> internalPicsSet = new HashSet<String> ((int) (internalPics.length / 0.7));
        
        for (int i = 0; i < internalPics.length; i++){
        	if (validKeys.contains(internalPics[i])){
        		internalPicsSet.add(internalPics[i]);
        	} else {
        		// Files that look like images (contain "__") but are not valid are always deleted
        		// in English; in other languages only about 1 in 100 per build, since validKeys
        		// there omits untranslated categories.
        		if (internalPics[i].contains("__") && (lang.equals("en") || Math.random() < .01) ){
        			StorageHelper.deleteInternalFile(context, internalPics[i]);
        		}
        	}
        } //end making "approved" lists of file names

    	Set<String> imgsForDisk = new HashSet<String> (2);

        File eStorage = StorageHelper.getExternalCacheDirectory(context);
        if ( eStorage != null && eStorage.exists()){
        	// The .nomedia file keeps the media scanner from listing these pictures in galleries.
        	File nomedia = new File(eStorage, ".nomedia");
			if (!nomedia.exists()){
				try {
					nomedia.createNewFile(); //saying, don't scan the whole sd card for image files
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
        	String externalPics[] = eStorage.list();
        	imgsForDisk = new HashSet<String> (2);
        	if (externalPics != null){
        		imgsForDisk = new HashSet<String> ((int) (externalPics.length / 0.7));
        	}
    		if (externalPics != null){
    			for (int i = 0; i < externalPics.length; i++){
    				if (validKeys.contains(externalPics[i])){
    					//add it to all images on disk
    					imgsForDisk.add(externalPics[i]);
    				} else if (!externalPics[i].equals(".nomedia") && (lang.equals("en") || Math.random() < .15)){  			
    					StorageHelper.deleteExternalFile(context, externalPics[i]);
    				}
    			} //end creating lists of imgs for disk
    		}
    	} // end if directory exists for storing files on the sd card

		// Database and index are replaced only after everything is read, so readers waiting on
		// building never see a half-filled one.
		database = new QuestionPool (
			app, validKeys, catuid, imgsForApk, internalPicsSet, imgsForDisk, lang);
		
		this.index = new ImageCatalog(catList, mapCatList);
        
        // Recents and the saved game load on a background thread so the constructor returns after
        // the database is built.
        new Thread(new Runnable(){
        	public void run(){
        		getRecents();
        		getGame();
        	}
        }).start();
        
        // Cleared last; getDatabase and getIndex spin on this flag every 20 ms.
        building = false;
	} //end buildDatabase
	
	/**
	 * Blocks the caller until a build is finished. The rebuild branch is reached only if the loop
	 * exits with database still null.
	 */
	public final QuestionPool getDatabase(){
		if ((database == null) || (building)){
			while ((building) || (database == null)){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			if (database != null) return database;
			else {
				buildDatabase(); //error, for some reason
				return database;
			}
		} else {
			return database;
		}
	}
	
	public final void setGame(GameManager g){
		// The replaced game releases its resources before the new one is installed.
		if (game != null) game.releaseAll();
		game = g;
	}
	
	@Override
	public final void onKeyChanged(String varName){
		// A change to either preference changes which categories and images are valid, so the
		// whole database is rebuilt.
		if ( (varName.equals("catsHash")) || varName.equals("language")){
			Log.v("wtf", "database rebuild about to be called");
			rebuildDatabaseAsync();
		}
	}
	
	/**
	 * Builds the database on the calling thread; about one start in ten logs how long it took.
	 */
	public DataManager(MyApp app){
		this.app = app;
		
		app.prefs.addListener( this );
		
		//read text file of categories on this thread. don't allow use of app while
		//this process is taking place
		long startTime = System.currentTimeMillis();
		buildDatabase();
		long endTime = System.currentTimeMillis();
		long dif = endTime - startTime;
		if (Math.random() < 0.1){
			Analytics.sendStats(app, app.prefs,
				"time to build database: " + dif);
		}
	}
	
	public final ImageCatalog getIndex(){
		if ((index == null) || (building)){
			while ((building) || (index == null)){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (index != null) return index;
			else {
				buildDatabase(); //error, for some reason
				return index;
			}
		} else {
			return index;
		}
	}
	
	/**
	 * Waits while another thread loads recents, then loads them from the serialized "recents" file
	 * or starts a new, empty list.
	 */
	public final RecentItems getRecents(){
		if((recents != null) && (!recents.isUninitialized())) return recents;
		
		// Loaded under the lock, so a caller waits for one loading meanwhile and gets its list.
		synchronized (this) {
			if((recents != null) && (!recents.isUninitialized())) return recents;
			RecentItems newRL = (RecentItems) AppHelper.readSerialized("recents", app);
			
			if ((newRL == null) || (newRL.isUninitialized())){
				newRL = new RecentItems();
			}
			
			newRL.setApp(app); //to synch this beast with internal data
			recents = newRL;
			
			return recents;
		}
	}
	
	/**
	 * Calls getDatabase first so the progress store is built after the database exists.
	 */
	public final ImageManager getProgress(){
		if (progress != null) return progress;
		else {
			getDatabase();
			if (progress != null) return progress;
		}
		
		while (progressLoading) { try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}
		
		progressLoading = true;
		progress = new ImageManager(app);
		progressLoading = false;
		
		return progress;
	}
	
	/**
	 * Restores the serialized game when possible; otherwise creates a new one. The
	 * required-correct count of 10 is applied to new games only, since a restored game returns
	 * earlier.
	 */
	public final GameManager getGame(){
		if (game == null) {
			game = (GameManager) AppHelper.readSerialized("gameMan", app);
			if (game != null) {
				game.attachApp(app); //for unserialization
				game.prepareQuestions();
			}
		}
		
		if (game != null) return game;
		else game = new GameManager(app);
		
		game.setRequiredCorrect(10); //default, to make sure
		
		return game;
	}
	
	/**
	 * Returns at once; the thread waits for any running build, polling each second, then pauses
	 * half a second before rebuilding.
	 */
	public final void rebuildDatabaseAsync(){
		//hand the database building off to some asynch thread and return to caller
		Thread dataThread = new Thread(new Runnable(){
			public void run(){
				while (building){ //is being built already, wait till it's done to build again
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				try {
					Thread.sleep(500); //be nice, pause for a moment
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				long startTime = System.currentTimeMillis();
				
				DataManager.this.buildDatabase();
				long endTime = System.currentTimeMillis();
				long dif = endTime - startTime;
				Log.v("wtf", "time to build database 2nd time: " + dif);
			}
		});
		dataThread.start();
	}

}
