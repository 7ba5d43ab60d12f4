/*
 * Shows a searchable, scrollable gallery of image items filtered by the currently included and
 * excluded category tags, and keeps a background download queue fed with images near the visible
 * rows. On resume the activity wires up the list, search field and buttons, loads the filtered
 * scan, sorts it in buildResult (by fuzzy score or by label) and hands it to showList, which
 * rebuilds the adapter and restores the remembered top row. Scrolling records the top item's name
 * and, at most about once a second, starts a prefetch thread in the scroll direction. The Handler
 * is where worker threads, the download manager and preference changes report back, so list
 * updates run on the UI thread. Top-row names and the search text persist in preferences across
 * pauses.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.appbrain.AppBrain;
import com.ironsource.mobilcore.MobileCore;
import com.jalmemex.namethatmilitaryhardware.PrefsStore.OnKeyChangedListener;
import com.jalmemex.namethatmilitaryhardware.PrefsStore.PrefsEditor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class GalleryAct extends Activity implements TextWatcher, View.OnClickListener, 
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnKeyChangedListener {

	/**
	 * itemDialog is kept in a field so onPause can dismiss it if it is still showing.
	 */
	Dialog categoriesDialog, itemDialog;
	/**
	 * Browse mode and search mode each remember their own top row by item name. Both are restored
	 * in onCreate and saved in onPause.
	 */
	private String topItemName = "";
	private String topItemNameSearch = "";
	private String searchQuery = ""; 
	/**
	 * Each buildResult call stamps a fresh random token here. A call that later finds a different
	 * value knows a newer build has started, and returns null. The field is volatile because it is
	 * written from both the UI thread and worker threads.
	 */
	private volatile int sortToken = 0;
	/**
	 * Maps an item name to its index in items; filled in showList and read by the handler to find
	 * which row to redraw when an image arrives.
	 */
	private Map<String, Integer> posByName = new HashMap<String, Integer>();
	/**
	 * Row selected after showList; stays 0 when the remembered name is not in the new list.
	 */
	private int topPosition = 0;
	ListView listView;
	private EditText searchField;
	private ImageButton clearButton;
	private Button tagsButton;
	private SearchAdapter adapter;
	/**
	 * Backing array for the adapter, indexed by list position; also read by the prefetch threads
	 * and onItemClick.
	 */
	private ImageItem[] items;
	Activity activity = this;
	/**
	 * Items passing the current include/exclude tags, in partition order; buildResult reads it and
	 * may replace it with a de-duplicated copy.
	 */
	private List tmpScan; 
	private DownloadManager loader;
	/**
	 * Created empty in onCreate and shared with SearchAdapter; onItemClick reads the entry for the
	 * clicked item's name.
	 */
	private Map tagTexts;
	
	/**
	 * Takes the first element of the pair returned by the index's partition over the include and
	 * exclude tag sets. This must run before buildResult, which reads tmpScan.
	 */
	private void loadTmpScan(){
        Set tags = GameSettings.getIncludes();
        Set negs = GameSettings.getExcludes();
        tmpScan = (List) ((MyApp) getApplication()).getTracker().getIndex().partition(tags, negs).first;
	}

	/**
	 * A null result means a superseded build, and the current list is left as it is. Otherwise the
	 * result is copied into items, the index of the remembered top name for the active mode is
	 * found, and a new adapter is created and scrolled to that row. With fromQuery true the
	 * search-mode name is cleared first, so a new query opens at row 0.
	 */
	final void showList(List result, boolean fromQuery){
		if (result != null){
            topPosition = 0;
            
            if (fromQuery){
        		topItemNameSearch = "";
            }
            
            scrollDirection = "down";
			// The array is reused only when its length matches; every slot is overwritten in the
			// loop below, so no entry from the old list survives.
			if (items == null || items.length != result.size()){
				items = new ImageItem[result.size()];
			}
			// The mode is decided on the trimmed query, so a query of only spaces counts as browse
			// mode.
			boolean isSearch = searchQuery.trim().length() > 0;
			for (int i = 0; i < result.size(); i++){
				ImageItem item = (ImageItem) result.get(i);
				if (!isSearch){
					if (item.name.equals(topItemName)){
						topPosition = i;
					}
				} else {
					if (item.name.equals(topItemNameSearch)){
						topPosition = i;
					}
				}
				posByName.put(item.name, i);
				items[i] = item;
			}

	        // The column count is the stored value plus one; the default of 2 gives 3 columns.
	        int numCols = 1 + ((MyApp)getApplication()).prefs.getInt("mts", 2);

			adapter = new SearchAdapter ((MyApp)getApplication(), this, items, numCols, tagTexts);
	        listView.setAdapter(adapter);
	        listView.setSelection(topPosition);
	        listView.setOnItemClickListener(this);
		}
	}

	
	/**
	 * Returns the list to show, or null if a newer call started meanwhile. With a query, each
	 * label is scored by the fuzzy matcher and the entries are ordered by RankedEntry's natural
	 * ordering. Without one, the items are ordered by lower-cased label. The loader's queue is
	 * cleared first, so prefetch targets from the previous list do not linger.
	 */
	final List buildResult() {
		// Tokens fall in the range 0 to about a quarter of the int range. Callers on different
		// threads only compare the stored value for equality.
		int myToken = (int) (Math.random()*Integer.MAX_VALUE/2);
		sortToken = myToken;
		
		long timeNow = System.currentTimeMillis();
		
		if (loader != null){
			loader.clear();
		}
		
		List filteredResult = new ArrayList(tmpScan.size());
		
		// Only spaces are removed for this test. For example, "  " has length 0 afterwards and
		// goes to the alphabetical branch.
		if (searchQuery.replace(" ", "").length() > 0){
			List scoredObjects = new ArrayList(tmpScan.size());

			FuzzyMatcher fuzzyMatcher = new FuzzyMatcher(searchQuery);
	    	StringBuilder gapBuffers = new StringBuilder();

	    	// One list is read throughout, though the UI thread may replace tmpScan meanwhile.
	    	List scan = tmpScan;
	    	for (int i = 0; i < scan.size(); i++){
	    		// The token is checked every 10 items, so a build made stale by another keystroke
	    		// stops early instead of scoring the whole scan.
	    		if (i%10==0){
		    		if (myToken != sortToken){
		    			return null;
		    		}
	    		}
	    		
		    	ImageItem item = (ImageItem) scan.get(i);
		    	
		    	// The same StringBuilder is passed to every score call during this build.
		    	int score = fuzzyMatcher.score(item.label, gapBuffers);
		    	
		    	RankedEntry scored = new RankedEntry(item, score);
		    	scoredObjects.add(scored);
	    	}
	    	
	    	Collections.sort(scoredObjects);
	    	
	    	// This check comes after the sort, which may take a while on a large scan, and before
	    	// any results are copied.
	    	if (myToken != sortToken){
    			return null;
    		}
	    	
	    	for (RankedEntry rankedEntry : (List<RankedEntry>) scoredObjects){
	    		filteredResult.add(rankedEntry.item);
	    	}
		} else {
			// sort the items alphabetically by label
			Map<String, Object> itemsByLabel = new TreeMap<String, Object>();
			// Keys are lower-cased labels, so items whose labels differ only in case collapse into
			// one entry, and the last one put wins. For example, "Tank" and "tank" leave a single
			// item.
			for (Object imgItem : tmpScan){
				itemsByLabel.put(((ImageItem) imgItem).label.toLowerCase(Locale.US), imgItem);
			}
			
			for (String itemName : itemsByLabel.keySet()){
				filteredResult.add(itemsByLabel.get(itemName));
			}
			
			// When labels collapsed, tmpScan is replaced with the de-duplicated list, so later
			// searches work on the same set that is shown here.
			if (tmpScan.size() != filteredResult.size()){
				tmpScan = (List) ((ArrayList) filteredResult).clone();
			}
		}
	    
		// A build that was superseded during the alphabetical branch is discarded here.
		if (myToken != sortToken){
			return null;
		}
	    
		Log.w("wtf", "time to sort list by search " + (System.currentTimeMillis() - timeNow));

		Log.w("wtf", "sortedItems.size() " + filteredResult.size());
		
		return filteredResult;
	}
	
	private int firstVisible = 0;
	private int visibleCount = 0;
	private LinearLayout adHolder;
	private AdContainer adView;
	
	private long lastScrollTime = 0;
		
    /**
     * Direction comes from comparing the first visible index with the last one seen; visibleCount
     * is only updated when that index changes. The current top item is stored under the active
     * mode's name, and prefetching is throttled by wall-clock time.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem != firstVisible){
			if (firstVisibleItem > firstVisible){
				scrollDirection = "down";
			} else {
				scrollDirection = "up";
			}
			firstVisible = firstVisibleItem;
			visibleCount = visibleItemCount;
		}
		
		if (items != null && items.length > 0){
            if (searchQuery.trim().length() == 0){
            	// firstVisibleItem is used directly as an index into items.
            	topItemName = items[firstVisibleItem].name;
            } else {
            	topItemNameSearch = items[firstVisibleItem].name;
            }
		}
		
		long currentTimeScroll = System.currentTimeMillis();
		long delta = currentTimeScroll-lastScrollTime;
		
		// lastScrollTime starts at 0, so the first event always prefetches. For example, with
		// events at 5000 ms and 5600 ms the second is skipped; one at 6100 ms passes.
		if (delta > 1000){
			if (scrollDirection.equals("down")){
				lastScrollTime = currentTimeScroll;
				prefetchForward();
			} else {
				lastScrollTime = currentTimeScroll;
				prefetchBackward();
			}
		}
		
	}

    private String scrollDirection = "down";
    
    /**
     * Runs on a new thread. It skips the work if more than 20 downloads are queued, and aims for 5
     * new entries, or 10 when fewer than 10 are queued. It scans from the first visible row up to
     * 50 rows ahead (150 in about one call in ten). Rows within the visible range plus 2 are
     * queued at the front, and rows further down at the back.
     */
    final void prefetchForward(){
    	if (items != null){
    		new Thread(new Runnable(){
    			public void run(){
    				try {
    					if (loader.size() > 20){
    						// there are plenty of items in the queue, may pause
    						return;
    					}
    					
    					int numToPlace = 5;
    					if (loader.size() < 10){
    						// the queue is nearly empty, add more items
							numToPlace = 10;
    					}
    					
    					int lookAhead = 50;
    					if (Math.random() < 0.1) {
							lookAhead = 150;
    					}
    							
    					// The window is read once, before the pause, so rows that scroll into view
    					// during the sleep are not part of this scan.
    					int from = firstVisible;
    					int vcount = visibleCount;
    					int to = Math.min (firstVisible + lookAhead, items.length);
    					
    					try {
    						Thread.sleep(100);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    					
    					List toLoadForward = new LinkedList(); 
    					List toLoadOverflow = new LinkedList(); 
    					
    					visit: 
    					for (int i = from; i < to; i++){
    						ImageItem item = items[i];
							String subName = item.name;
    						
							int numVariants = ((MyApp)getApplication()).getTracker().getDatabase().variantCount(subName);
							// items that already have bases are compared with the base size for only 5% of items
							if (numVariants == 0 || Math.random() < 0.05
									&& ((MyApp)getApplication()).getTracker().getDatabase().baseSize(subName) - numVariants > 0){
								// For example, with from 10 and vcount 6, rows 10 to 17 go to the
								// front list.
								if (i < from + vcount + 2){
                                    if (!loader.isQueued(subName)){
                                    	List distractors = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(subName, 1);
                                    	if (distractors != null){
                                    		toLoadForward.addAll(distractors);
                                    	}
                                    }
								} else {
									if (!loader.isQueued(subName)){
										List distractors = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(subName, 1);
										if (distractors != null){
	                                		toLoadOverflow.addAll(distractors);
	                                	} 
									}
								}
								
								// The loop stops only once the total exceeds numToPlace, so with 5
								// it ends after at least 6 entries.
								if (toLoadForward.size() + toLoadOverflow.size() > numToPlace){
									break visit;
								} 
							}
						}

    					// The visible-row entries go to the front of the queue and the rest to the
    					// back, so on-screen images come first.
    					loader.addToFront(toLoadForward);
    					loader.addAll(toLoadOverflow);

    				} catch (Exception ex){
    					ex.printStackTrace();
    				}
    			}
    		}).start();
    	}
    }
    
    /**
     * This is the mirror of prefetchForward. It walks upward from the last visible row, and the
     * lower bound is exclusive. For example, with firstVisible 60 and visibleCount 8, lastPos is
     * 68 and to is 18, so rows 67 down to 19 are visited. Unlike prefetchForward, it does not
     * check items for null before the thread starts.
     */
    final void prefetchBackward(){
		new Thread(new Runnable(){
			public void run(){
				try {
					if (loader.size() > 20){
						// there are plenty of items in the queue, may pause
						return;
					}
					
					int numToPlace = 5;
					if (loader.size() < 10){
						// the queue is nearly empty, add more items
						numToPlace = 10;
					}
					
					int lookAhead = 50;
					if (Math.random() < 0.1) {
						lookAhead = 150;
					}
							
					int from = firstVisible;
					int lastPos = firstVisible + visibleCount;
					int to = Math.max (0, lastPos - lookAhead);
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					List toLoadForward = new LinkedList(); 
					List toLoadOverflow = new LinkedList(); 
					
					visit: 
					for (int i = lastPos - 1; i > to; i--){
						ImageItem item = items[i];
						String subName = item.name;
						int numVariants = ((MyApp)getApplication()).getTracker().getDatabase().variantCount(subName);
						// items that already have bases are compared with the base size for only 5% of items
						if (numVariants == 0 || Math.random() < 0.05
								&& ((MyApp)getApplication()).getTracker().getDatabase().baseSize(subName) - numVariants > 0){
						
							// Visible rows plus the one just above go to the front. For example,
							// with from 60, rows 59 and below 68 go to the front.
							if (i > from - 2){
								if (!loader.isQueued(subName)){
									List distractors = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(subName, 1);
									if (distractors != null){
										toLoadForward.addAll(distractors);
									}
								}
							} else {
								if (!loader.isQueued(subName)){
									List distractors = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(subName, 1);
									if (distractors != null){
										toLoadOverflow.addAll(distractors);
									}
								}
							}
							
							if (toLoadForward.size() + toLoadOverflow.size() > numToPlace){
								break visit;
							}
						} 
					}

					loader.addToFront(toLoadForward);
					loader.addAll(toLoadOverflow);

				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
		}).start();
	}
    
	/**
	 * Created with the no-argument constructor, so it runs on the thread that created the
	 * activity. String messages are dispatched by arg1 or by prefix. A non-String with arg1 33 is
	 * a list to queue at the front of the loader. Any other ArrayList is a search result from
	 * afterTextChanged. A null result from a superseded build fails the instanceof test and is
	 * dropped.
	 */
	Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.obj instanceof String){
				
				if (msg.arg1 == 44){
					
					if (searchQuery.length()==0){
						topItemName = (String) msg.obj;
					} else {
						topItemNameSearch = (String) msg.obj;
					}
					
				} else if (((String)msg.obj).startsWith("gotAnImage:")){

                    // The row key is the text after the prefix, passed through
                    // AppHelper.decodeUnderscores.
                    String key = ((String)msg.obj).replace("gotAnImage:","");
                    key = AppHelper.decodeUnderscores(key);

                    // A name with no row in the current list has nothing to redraw.
                    Integer targetPos = posByName.get(key);

							// Only rows between the first and last visible positions have a child
							// view. getChildAt counts from the first visible row, so with first
							// visible 40 and target 43 the child index is 3.
							if (targetPos != null && targetPos >= listView.getFirstVisiblePosition()
									&& targetPos <= listView.getLastVisiblePosition()) {

								int firstVisibleIdx = listView.getFirstVisiblePosition();

								View v = listView.getChildAt(targetPos - firstVisibleIdx);

								// The on-screen child is passed as the reusable view, so the
								// adapter can bind the new image into the existing row without a
								// whole-list rebuild.
								adapter.getView(targetPos, v, listView);
							}
                } else if (((String)msg.obj).startsWith("showNotification:")){

                    final String notice = ((String)msg.obj).replace("showNotification:","");

                    Runnable runner = new Runnable() {
                        public void run() {
                            AppHelper.showAlertDialog(null, "", notice, activity);
                        }
                    };
                    // The alert is posted to the root layout and shows after the current message
                    // has been handled.
                    findViewById(R.id.searchActParent).post(runner);

                } else if (((String)msg.obj).startsWith("buyFull")){

                    if (((String)msg.obj).contains("_yes")){
                        AppHelper.showMessageIfVerbose("22", activity, (MyApp)getApplication(), "clicked go to app store in gallery");

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                		intent.setData(Uri.parse("market://details?id=" + getResources().getString(R.string.gplay_key)));
                		startActivity(intent);
                    }

                } else if (((String)msg.obj).startsWith("remakeList")) {
                    // the category includes or excludes have changed
                    loadTmpScan();
                    // The rebuild runs on the UI thread. showList still uses the old top names to
                    // pick the row, and only afterwards are both names cleared, until the next
                    // scroll sets them again.
                    List result = buildResult();
                    showList(result, false);
                    topItemName = "";
                    topItemNameSearch = "";
                } else if (((String)msg.obj).startsWith("adad")) {
										// Every item is checked and the last match wins. In browse
										// mode a match on topItemName is taken first. Otherwise,
										// including in browse mode, a match on topItemNameSearch
										// also sets the position, and the default is row 0.
										int scrollPos = 0;
										for (int i = 0; i < items.length; i++){
												ImageItem item = items[i];
												if (searchQuery.length()==0 && item.name.equals(topItemName)){
														scrollPos = i;
												} else if (item.name.equals(topItemNameSearch)){
														scrollPos = i;
												}
										}
										listView.setSelection(scrollPos);
                }
				
			} else if (msg.arg1 == 33){
				// The arg1 value is only checked for non-String objects, since String messages are
				// handled above.
				ArrayList imgList = (ArrayList) msg.obj;
				loader.addToFront(imgList);
			} else {
				if (msg.obj instanceof ArrayList){
					ArrayList result = (ArrayList) msg.obj;
					if (result != null){
						showList(result, true);
					}
				}
			}
		}
	};
	
	/**
	 * If downloads are allowed now, two distractors for the clicked item are queued at the front
	 * on a worker thread. A detail dialog opens only when the item already has variants, so items
	 * with none get the download and nothing else.
	 */
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ImageItem item = items[position];
		int numVariants = ((MyApp)getApplication()).getTracker().getDatabase().variantCount(item.name);
		boolean hasVariants = numVariants > 0;
		
		if (AppHelper.canDownloadNow(((MyApp)getApplication()).prefs)){
			new Thread(new Runnable(){
    			public void run(){
					List toLoad = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(item.name, 2);
					if (toLoad != null){
						loader.addToFront(toLoad);
					}
				}
			}).start();
		}
		
		if (hasVariants){
			Display display = getWindowManager().getDefaultDisplay();
			int dispWidth = display.getWidth();
			
			final ItemDetailView itemDetailView = new ItemDetailView(this, dispWidth, (MyApp)getApplication(),
				(String) tagTexts.get(item.name), items, position, handler);
			
			float multi = 42;
			// The stored width is divided by 42; the default of 100 gives about 2.38.
			float sizePref = ((MyApp)getApplication()).prefs.getInt("width", 100)/multi;
			
			PopupBorderWrapper popupHolder = new PopupBorderWrapper(this, sizePref);
			
			popupHolder.setContent(itemDetailView);
			
			itemDialog = new Dialog(this, android.R.style.Theme_InputMethod);
		    itemDialog.setContentView(popupHolder); 
		    
		    final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			
			WindowManager.LayoutParams params = itemDialog.getWindow().getAttributes();
			layoutParams.copyFrom(params);
		    // The dialog takes 99.5% of the display width. For example, 1080 gives 1074 after
		    // truncation.
		    layoutParams.width = (int) (dispWidth * 0.995f);
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

			Runnable runner = new Runnable() {
				public void run() {
					itemDialog.show();
					itemDialog.getWindow().setAttributes(layoutParams);
				}
			};
			// The dialog is shown from a posted runnable after the click returns. Its layout,
			// copied from the dialog's own window attributes with only the width and height
			// changed, is applied right after show.
			findViewById(R.id.searchActParent).post(runner);
		}

	}

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag is chosen from preferences before content is set. requestFeature has
        // to come before setContentView, since Android rejects it afterwards.
        super.onCreate(savedInstanceState);

    	boolean hideNotifBar = ((MyApp)getApplication()).prefs.getBoolean("hideStatusBar", false);
    	if (hideNotifBar){
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	} else {
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    	}
        
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.gallery);
		
        // The current field value ("") is the default when nothing was saved.
        topItemName = ((MyApp)getApplication()).prefs.getString("itemNameAtTop", topItemName);
		topItemNameSearch = ((MyApp)getApplication()).prefs.getString("itemNameAtTopSearchMode", topItemNameSearch);
    	
        tagTexts = new HashMap();
    }
    
	/**
	 * This undoes onResume's set-up. It clears the ad holder, stops listening for preference
	 * changes, dismisses the item dialog, clears and shuts down the loader, and saves both top-row
	 * names.
	 */
	@Override
	protected void onPause() {

		Log.v("wtf", this.getClass().getSimpleName() + " onPause()");

		// adHolder is assigned in onResume, which runs before every onPause.
		adHolder.removeAllViews();
		super.onPause();

		// Disconnect from listener in preferences
		((MyApp)getApplication()).prefs.removeListener(this);

		((MyApp)getApplication()).recordActivityPause(this);
		if (adView != null){
			adView.refresh();
		}
		
		if (itemDialog != null && itemDialog.isShowing()){
			itemDialog.dismiss();	
		}
		
		if (loader != null){
			loader.clear();
    		loader.shutdown();
    	}
		
		// commit writes synchronously, so the names are stored before the activity may be
		// destroyed.
		PrefsEditor edit = ((MyApp)getApplication()).prefs.edit();
    	edit.putString("itemNameAtTop", topItemName);	
    	edit.putString("itemNameAtTopSearchMode", topItemNameSearch);
    	edit.commit();
	}

	
	/**
	 * Rebuilds everything each time the activity comes to the front: the ad container, the loader,
	 * the views and listeners, the filtered scan and the list. It then schedules a prefetch, an
	 * optional screenshot run and an optional interstitial.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		((MyApp)getApplication()).resumeSession();

        // Become listener in preferences
		((MyApp)getApplication()).prefs.addListener(this);
				
        Log.v("wtf", "searchAct init UI called"); 
        
        if (adView != null){
			adView.refresh();
		}
		
		// An ad container is created only when the paid flag is false.
		if (!((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)){
            adView  = new AdContainer(this, ((MyApp)getApplication()).prefs);
        }
		
		if (adHolder!=null){
			adHolder.removeAllViews();
		}
		
        
    	adHolder = (LinearLayout) findViewById(R.id.adHolder);
		if (((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)){
			adHolder.setVisibility(View.GONE);
		} else {
			if (!((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)){
			    adHolder.addView(adView);
			}
		}
		
		// A loader that is still alive is unpaused and reused. Otherwise a new one is started with
		// this activity's handler, so its messages come back here.
		if (loader != null && loader.isAlive()){
    		if (loader.isPaused()){
    			loader.unpause();
    		}
    	} else {
    		loader = new DownloadManager(activity, ((MyApp)getApplication()).prefs, null, 
    				handler, "quiz", true, "gallery", 4);
    		loader.start();
    	}
        
        listView = (ListView) findViewById(R.id.listView1);
        listView.setOnScrollListener(this);
        
        searchField = (EditText) findViewById (R.id.searchFieldEditText);
        searchField.setMaxLines(1);
        
        
        clearButton = (ImageButton) findViewById(R.id.searchButtonClear);
        clearButton.setOnClickListener(this);
        
        if (((MyApp)getApplication()).marketMode.equals("nook")){
				searchField.setTextColor(Color.BLACK);
			}
        
		tagsButton = (Button) findViewById(R.id.searchButtonCats);
		tagsButton.setOnClickListener(this);
		tagsButton.setText(getResources().getString(R.string.categories));

		// The stored size plus 3 is used; the default of 10 gives 13.
		tagsButton.setTextSize(3 + ((MyApp)getApplication()).prefs.getInt("sts", 10));
		// The categories button is hidden when there are no visible categories.
		if (GameSettings.getVisibleCategories().size() <= 0){
			tagsButton.setVisibility(View.GONE);
		}

        // The scan must be loaded before the posted buildResult below reads it.
        loadTmpScan();
		
		searchQuery = ((MyApp)getApplication()).prefs.getString("searchStr", "").trim();
		
		if (searchQuery.length() == 0){
			clearButton.setVisibility(View.GONE);
		}
		// If a watcher from an earlier resume is still attached, this setText reaches
		// afterTextChanged with text equal to searchQuery, so no search starts.
		searchField.setText(searchQuery);
		// Removed first, so a resume does not attach the watcher twice.
		searchField.removeTextChangedListener(this);
		searchField.addTextChangedListener(this);

		
		
		((LinearLayout)findViewById(R.id.searchActParent)).post(new Runnable(){
			public void run() {
				// Runs on the UI thread after onResume returns, using the scan loaded above.
				List result = buildResult();
				showList(result, false);
			}
		});                

    	((LinearLayout)findViewById(R.id.searchActParent)).postDelayed(new Runnable(){
			// Runs 50 ms later. Each prefetch starts its own thread, but the 40 ms sleep here
			// blocks the UI thread. The scroll nudge makes onScroll record the top item and may
			// trigger another prefetch.
			public void run() {
				
				// fetch look ahead items in both directions
				prefetchForward();
				prefetchBackward();
				
				try {
						Thread.sleep(40);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				
				// nudge the list to trigger a scroll event
				listView.scrollBy(1,0);
			}
		}, 50);
    	
    	// In screenshot mode a worker thread waits 1.1 s, prefetches, waits 3.3 s more, then
    	// captures the root view's drawing cache into a JPEG at quality 90 and finishes the
    	// activity.
    	if (((MyApp)getApplication()).isScreenshotMode){

			((LinearLayout)findViewById(R.id.searchActParent)).post(new Runnable() {
				public void run() {

					Thread t = new Thread(new Runnable(){
						public void run() {
							
							try {
								Thread.sleep(1100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							prefetchForward();

							try {
								Thread.sleep(3300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							File pictureFolder = StorageHelper.getExternalAppDirectory(activity);

							pictureFolder.mkdirs();

							View rootView = listView.getRootView();
							rootView.setDrawingCacheEnabled(true);
							Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
							rootView.setDrawingCacheEnabled(false);

							String lang =  ((MyApp)getApplication()).prefs.getString("language", "");

							// The file name is prefixed with the stored language. For example,
							// "en" gives "en-ssGallery.jpg", and an empty value gives
							// "-ssGallery.jpg".
							File file = new File(pictureFolder, lang + "-ssGallery.jpg");

							try {
								OutputStream fOut = new FileOutputStream(file);
								bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
								fOut.flush();
								fOut.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							activity.finish();
						}
					});
					t.start();

				}
			});
    			
    	}
    	
    	AppHelper.showMessageIfVerbose("05", this, (MyApp)getApplication(), "searchAct onResume()");
		
        // Only unpaid users reach this. The time of the show is written on a worker thread. The
        // two recognised network names each trigger their library's full-screen ad, and the third
        // leads to no action.
        if (!((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)){
            String network = AppHelper.pickAdNetwork("open", ((MyApp)getApplication()));

            if (network != null){
                new Thread(new Runnable() {
                    public void run() {
                        ((MyApp)getApplication()).prefs.edit().putLong("timeOfAppbrainLastShow", System.currentTimeMillis()).commit();
                    }
                }).start();

                if (network.equals("appbrain")){
                    AppBrain.getAds().showInterstitial(this);
                } else if (network.equals("mobilecore")){
                    MobileCore.showOfferWall(this, null);
                } else if (network.equals("appnext")){

                }
            }
        }
		
	}
	
    /**
     * Required by TextWatcher; all the work happens in afterTextChanged.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * A newline is stripped by setting the text again, which calls this method again with clean
	 * text. Only a real change of query acts. The result is built on a worker thread and sent to
	 * the handler, where a non-String ArrayList goes to showList with fromQuery true. A superseded
	 * build sends null, which the handler drops. The query is saved in preferences.
	 */
	public void afterTextChanged(Editable s) {
		String str = searchField.getText().toString();
		if (str.contains("\n")){
			str = str.replace("\n", "");
			searchField.setText (str); // strip line breaks from input
		} else {
			if (!str.equals(searchQuery)){
				 
				searchQuery = str;
				
				if (searchQuery.length()==0){
					clearButton.setVisibility(View.GONE);
				} else {
					clearButton.setVisibility(View.VISIBLE);
				}
				
				String msg = "search query: " + str;
	    		AppHelper.showMessageIfVerbose("12", this, (MyApp)getApplication(), msg);

	    		Thread resultBuilderThread = new Thread(new Runnable(){
					public void run() {
						List result = buildResult();
						Message msg = handler.obtainMessage();
			    		msg.obj = result; // the handler shows the result list
			    		handler.sendMessage(msg);
					}
				});
				resultBuilderThread.start();
				
				((MyApp)getApplication()).prefs.edit().putString("searchStr", str).commit();
			}
		}
	}

	/**
	 * Clearing the text already fires afterTextChanged, which starts a background build. The
	 * synchronous build here shows the unfiltered list straight away.
	 */
	public void onClick(View v) {
		if (v == clearButton){
			searchField.getText().clear();
			((MyApp)getApplication()).prefs.edit().putString("searchStr", "").commit();
			String msg = "search clear search field";
    		AppHelper.showMessageIfVerbose("13", this, (MyApp)getApplication(), msg);
			
			List result = buildResult();
			showList(result, true);
		} else if (v== tagsButton){
			int screenHeight;
			int screenWidth;

			WindowManager wm = getWindowManager();
			Display display = wm.getDefaultDisplay();

			screenHeight = display.getHeight();
			screenWidth = display.getWidth();
			
			final CategoriesView categories = new CategoriesView(this, ((MyApp)getApplication()).prefs);
			
			// The dialog takes 92% of the screen width in portrait and 62% in landscape, and its
			// height ends up at 86% of the screen. For example, a height of 1920 gives 1651.
			float widthFraction = 0.92f;
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				// Landscape.
				widthFraction = 0.62f;
			}
			float multi = 38;
			// The stored width is divided by 38; the default of 100 gives about 2.63.
			float sizePref = ((MyApp)getApplication()).prefs.getInt("width", 100)/multi;
			
			PopupBorderWrapper popupHolder = new PopupBorderWrapper(this, sizePref);
			
			popupHolder.setContent(categories);
			
			categoriesDialog = new Dialog(this, android.R.style.Theme_InputMethod);
		    categoriesDialog.setContentView(popupHolder); 
		    
		    final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			
			WindowManager.LayoutParams params = categoriesDialog.getWindow().getAttributes();
			layoutParams.copyFrom(params);
			layoutParams.width = (int) (screenWidth * widthFraction);
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = (int) (screenHeight * 0.86f);

			Runnable runner = new Runnable() {
				public void run() {
					categoriesDialog.show();
					categoriesDialog.getWindow().setAttributes(layoutParams);
				}
			};
			findViewById(R.id.searchActParent).post(runner);
		}
	}

    /**
     * Only the include and exclude keys matter. A message is sent rather than rebuilding directly,
     * so the rebuild runs on the handler's thread.
     */
    @Override
    public void onKeyChanged(String key){
        if (key.equals("includes") || key.equals("excludes")){
            Message msg = handler.obtainMessage();
            msg.obj = "remakeList";
            handler.sendMessage(msg);
        }

    }

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
}
