/*
 * Shows a scrollable review of one saved game's questions and prefetches their images in the
 * background. Questions are read from internal storage under a key built from the "passedGameId"
 * intent extra and handed to a list adapter that shares the download worker. indexMap maps each
 * choice name to the rows that use it, so the handler can redraw only visible rows when a
 * "gotAnImage:" message arrives. Scrolling records the first visible row and row count, saves the
 * top row's image name so the list reopens there, and, when scrolling down at most every two
 * seconds, queues the next batch. initView runs on every resume and configuration change, while
 * onPause clears and shuts down the worker.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameReview extends Activity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener  {
	
	private ListView listView;
	private QuestionAdapter adapter;
	private Question[] questions;
	private LinearLayout adHolder;
	Dialog dialog;
	private AdContainer adView;
	private Map nameMap;
	private DownloadManager loader;
	private String topFileName="";
	/**
	 * Choice name to the set of question row indices listing it, filled in initView and read by
	 * the handler to find rows needing a redraw.
	 */
	private Map indexMap = new HashMap();
	private int selectedIndex = 0;
	Activity activity = this;
	Handler handler = new Handler() {
        @Override public final void handleMessage(Message msg) 
        {
        	// String messages carry image notifications, and a message with arg1 33 carries a list
        	// of names to download first.
        	if (msg.obj instanceof String)
        	{
	            String s = (String)msg.obj;
	            switch (msg.arg1) {
	            case 44:
	            	break;
	            default:
	            	if (s.startsWith("gotAnImage:"))
	            	{
	            		// Strips the prefix and decodes the rest so it matches the choice names
	            		// used as indexMap keys.
	            		String imageName = AppHelper.decodeUnderscores(s.replace("gotAnImage:", ""));
	            		// refresh only the visible rows that show this image
	            		for (int i : (Set<Integer>)indexMap.get(imageName))
	            		{
	            			if (i>=listView.getFirstVisiblePosition() && i<=listView.getLastVisiblePosition())
	            			{
	            				// Children are indexed from the first visible row, so with row 10
	            				// at the top, row 12 is child 2.
	            				View v=listView.getChildAt(i-listView.getFirstVisiblePosition());
	            				// Passing the existing child makes the adapter rebind it in place
	            				// instead of rebuilding the list.
	            				adapter.getView(i, v, listView);
	            			}
	            		}
	            	}else
	            		if (s.startsWith("adad"))
	            		{
	            		}else if (!s.startsWith("scrollSim"))
	            		{
	
	
	            		}       	
	            	break;
	            }
        	}else if (msg.arg1==33)
        	{
        		ArrayList list = (ArrayList) (msg.obj);
        		loader.addToFront(list);
        	}
        }
	};
	
	private void initView()
	{
		Log.v("wtf","gameReview init UI called");

    	// Keeps a worker whose thread is still alive, unpausing it, and otherwise starts a new one
    	// that reports back through handler.
    	if (loader != null && loader.isAlive())
    	{
    		if (loader.isPaused())
    			loader.unpause();
    	}else 
    	{
    		loader =new DownloadManager(activity,((MyApp)this.getApplication()).prefs,null,handler,"quiz",true,"gameReview",4);
    		loader.start();
    	}
    	listView = (ListView)findViewById(R.id.listView1);

    	
    	listView.setOnScrollListener(this);
    	if (adView !=null)
    		adView.refresh();
    	if (!((MyApp)this.getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey,false))
    		adView = new AdContainer(this,((MyApp)this.getApplication()).prefs);
    	
    	// initView can run again on a configuration change, so the old ad holder is emptied before
    	// the new layout's holder is looked up.
    	if (adHolder!=null)
    		adHolder.removeAllViews();
    	adHolder = (LinearLayout) findViewById(R.id.adHolder);
    	if (((MyApp)this.getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey,false))
    		adHolder.setVisibility(View.GONE);
    	else
    		if (!((MyApp)this.getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey,false))
    			adHolder.addView(adView);
    	final LinearLayout ll = (LinearLayout) findViewById(R.id.gameReviewParent);
    	// Posted so parsing and adapter setup run after the freshly set layout is attached.
    	ll.post( new Runnable() {public void run()
		    {
				// For a game id of 7 this reads the text stored under "gameQuestions7".
				String key = "gameQuestions" + (String)getIntent().getExtras().get("passedGameId");
				String rawQuestions =StorageHelper.readInternalText(activity, key);
				selectedIndex = 0;
				scrollDirection = "down";
				String[] rawQ = rawQuestions.split(":-:-:");
				questions = new Question[rawQ.length];
				for (int i =0; i<rawQ.length;i++)
				{
					questions[i] = new Question(rawQ[i]);
				}
				
				// map each choice name to the rows that use it
				for (int i =0; i<questions.length;i++)
				{
					Question q = questions[i];
					// The row whose image was at the top last time becomes the initial selection;
					// if several match, the last one wins.
					if (q.getImageName().equals(topFileName))
						selectedIndex = i;
					for (String s : (List<String>) q.getChoices())
					{
						if (!indexMap.keySet().contains(s))
							indexMap.put(s, new HashSet<Integer>());
						((Set<Integer>)indexMap.get(s)).add(i);
					}
				}
		    	// Scales the stored size by 0.95 and truncates, so 20 gives 19 and the default 2
		    	// gives 1.
		    	int textSize = (int) (0.95*((MyApp)getApplication()).prefs.getInt("mts", 2));
		    	adapter = new QuestionAdapter((MyApp)getApplication(),activity, questions,textSize,nameMap,loader);
		    	
		    	listView.setAdapter(adapter);
		    	listView.setSelection(selectedIndex);
		    	listView.setOnItemClickListener(GameReview.this);

		    	// Waits 1200 ms before the first batch so the list has laid out and reported its
		    	// visible rows.
		    	new Thread(new Runnable() {public void run() {
		    		try {
						Thread.sleep(1200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					loadNextBatch();
		    	} }).start();
		    }
		    	}
    	);
	}

	/**
	 * On a new thread, scans up to 10 rows from the first visible one, queueing unknown question
	 * images and one distractor for each choice with no variants. Names from rows near the screen
	 * go to the front of the queue and the rest to the back. Nothing is queued when the worker
	 * already holds more than 20 names.
	 */
	final void loadNextBatch()
	{
		new Thread(new Runnable() 
		{public void run() 
		{
			try
			{
			if (loader.size() > 20)
				return;
			int focus = firstVisible;
			// With row 5 at the top and 4 rows visible, leadingEdge is 9: images of rows 5 to 9
			// and choices of rows 5 to 10 are urgent, and the scan stops at row 15 or the last
			// question.
			int leadingEdge = firstVisible + scrollOffset;
			int advance = 10;
			// Gives the posted setup in initView time to fill questions; any exception in the
			// batch is caught below and the batch is dropped.
			if (questions == null)
				Thread.sleep(500);
			int stopPoint = Math.min(questions.length, firstVisible+advance);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			List leadingEdgeList = new LinkedList();
			List farList = new LinkedList();
			
			for (int j = focus; j < stopPoint; j++)
			{
				String q = questions[j].getImageName();
				if (!((MyApp)getApplication()).getTracker().getDatabase().isKnown(q))
				{
					if (j < leadingEdge+1)
						leadingEdgeList.add(q);
					else
						farList.add(q);
					// The count includes distractors added for earlier rows, and stopping past 8
					// keeps one batch small.
					if ((leadingEdgeList.size() + farList.size())> 8)
					{
						break;
					}
				}
				// Each question is read as having exactly four choices.
				for (int k = 0; k < 4; k++)
				{
					String name = questions[j].getChoice(k);
					if (((MyApp)getApplication()).getTracker().getDatabase().variantCount(name) == 0)
					{
						if (j < leadingEdge+2)
						{
							if (!loader.isQueued(name))
							{
								List missing = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(name, 1);
								if (missing != null)
									leadingEdgeList.addAll(missing);
							}
						}else
						{
							if (!loader.isQueued(name))
							{
								List missing = ((MyApp)getApplication()).getTracker().getDatabase().pickDistractors(name, 1);
								if (missing != null)
									farList.addAll(missing);
							}
						}
					}
				}
			}
			//add all to queue
			loader.addToFront(leadingEdgeList);
			// Far names wait behind what is already queued, while urgent names were placed ahead
			// of it.
			loader.addAll(farList);

			}catch (Exception e)
			{
				e.printStackTrace();
			}
		} }).start();
	}
	
	
	
	
	/**
	 * Shows one item's detail view, with its display name looked up in nameMap, inside a bordered
	 * dialog nearly as wide as the screen. The window attributes are copied before showing and
	 * applied after show, once the dialog window exists.
	 */
	public final void showPopup(String name)
    {
        int width = this.getWindowManager().getDefaultDisplay().getWidth();
        ImageItem[] images = new ImageItem[1];
        images[0] = ((MyApp)this.getApplication()).getTracker().getIndex().get(name);
        ItemDetailView answerDetailView = new ItemDetailView(this,width,(MyApp)this.getApplication(),(String)nameMap.get(name),images,0,handler);
        // With the default "width" of 100 this is about 2.63.
        final float RATIO_OF_HIDDEN = ((MyApp)this.getApplication()).prefs.getInt("width", 100) / 38f;
        PopupBorderWrapper pf = new PopupBorderWrapper(this,RATIO_OF_HIDDEN);
        pf.setContent(answerDetailView);
        
        dialog = new Dialog(this,android.R.style.Theme_InputMethod);
        dialog.setContentView(pf);
        	
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // On a 1080-pixel display the dialog is 1069 pixels wide.
        lp.width = (int) (width*0.99);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                
        findViewById(R.id.gameReviewParent).post(new Runnable() { public void run() {
		dialog.show();
		dialog.getWindow().setAttributes(lp);
        } });
    }


	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The new configuration needs a freshly inflated layout, and initView then rebinds every
        // view reference to it.
        setContentView(R.layout.game_review);
    	initView();
    }
	
	private int firstVisible=0;
	/**
	 * Number of rows visible when the first visible row last changed, used by loadNextBatch as the
	 * urgent window.
	 */
	private int scrollOffset=0;
	/**
	 * Time of the last scroll-triggered batch, used to allow at most one every two seconds.
	 */
	private long lastScrollTime=0;
	private String scrollDirection = "down";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("wtf","gameReview on create called");
		super.onCreate(savedInstanceState);
		if (((MyApp)this.getApplication()).prefs.getBoolean("hideStatusBar",false))
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	 	// Must come before setContentView or the framework rejects the feature request.
	 	this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.game_review);
		// Restores the image name of the row last at the top so initView can scroll back to it.
		topFileName = ((MyApp)this.getApplication()).prefs.getString("grFileNameAtTop",topFileName);
		nameMap = new HashMap();
	}
	
	@Override
    protected void onPause()
	{
		Log.v("wtf","gameReview onPause called");
		// Dismisses any open popup and stops the worker, clearing its queue, so no downloads run
		// while the screen is hidden.
		adHolder.removeAllViews();
		super.onPause();
		((MyApp)getApplication()).recordActivityPause(this);
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		if (loader != null)
		{
			loader.clear();
			loader.shutdown();
		}
		if (adView != null)
			adView.refresh();
	}
	
	@Override
    protected void onResume()
	{
		super.onResume();
		((MyApp)this.getApplication()).resumeSession();
		
		Log.v("wtf","gameReview onResume() started ");
		initView();
    	AppHelper.showMessageIfVerbose("05", activity, ((MyApp)this.getApplication()), "gameReview onResume()");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
	}

		@Override
	public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) 
	{
			// State changes only when the top row moves, so repeated callbacks during one fling do
			// not flip the direction.
			if (firstVisibleItem!=firstVisible)
			{
				if (firstVisibleItem>firstVisible)
					scrollDirection = "down";
				else
					scrollDirection = "up";
				firstVisible = firstVisibleItem;
				scrollOffset=visibleItemCount;
			}
			// The preference write runs on its own thread so scrolling is not blocked by commit.
			if (questions != null && !questions[firstVisibleItem].getImageName().equals(topFileName))
			{
				topFileName = questions[firstVisibleItem].getImageName();
				new Thread(new Runnable() {public void run() {
					((MyApp)getApplication()).prefs.edit().putString("grFileNameAtTop",topFileName).commit();} }).start();
			}
			// Upward scrolls never trigger a batch, since batches look forward from the top row.
			if ((System.currentTimeMillis() - lastScrollTime)  > 2000 && scrollDirection.equals("down"))
			{
				lastScrollTime=System.currentTimeMillis();
				loadNextBatch();
			}
	}
		


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}

}
