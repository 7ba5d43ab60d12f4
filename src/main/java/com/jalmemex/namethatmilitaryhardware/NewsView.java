/*
 * Shows a rotating panel of news items, each an optional icon plus text, drawn at random with a
 * chance proportional to its weight. rebuildItems parses the "news" preference, or a built default
 * list, into NewsItem objects and adjusts their weights by installed packages and app counts. It
 * swaps them into items and totalWeight under the history lock. pickNextItem draws from them and
 * appends the pick to history, whose last entry showCurrentItem lays out. A NewsRefresher thread
 * posts "change" messages to handler, and preference changes, clicks and finished icon downloads
 * route through the same handler messages.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class NewsView extends LinearLayout implements View.OnClickListener, PrefsStore.OnKeyChangedListener
{
	/**
	 * Polls every 200 ms on its own thread and posts "change" once refreshRateMs has passed since
	 * lastChangeMillis; because lastChangeMillis starts at 0, the first loop posts at once. Once
	 * stopped it never runs again, so restartRefresher builds a new one.
	 */
	final class NewsRefresher implements Runnable
	{
		private Handler h; private NewsView owner; private volatile boolean stopped = false;
		private volatile long lastChangeMillis=0; private volatile int refreshRateMs = 6000;
		public NewsRefresher(Handler h, NewsView owner)
		{this.owner = owner; this.h = h; refreshRateMs = owner.prefs.getInt("newsRefreshRate",refreshRateMs);}
		/**
		 * Restarts the wait, so the item shown after a back press stays up for a full period.
		 */
		public final void markChanged() {lastChangeMillis = System.currentTimeMillis();}
		/**
		 * Set by layoutNewsItem from the length of each shown text.
		 */
		public final void setRefreshRate(int newVal) {this.refreshRateMs = newVal;}
		public final void stop(){stopped=true;}
		public final synchronized void run()
		{
			while (!stopped)
			{
				// Example: with a 6380 ms rate and the last change at time T, the first poll after
				// T+6380 posts, so the real interval can run up to 200 ms longer.
				if (System.currentTimeMillis()>(refreshRateMs+lastChangeMillis))
				{
					if (owner!=null)
					{
						Message m = this.h.obtainMessage(); m.obj = "change";
						this.h.sendMessage(m);
					}
					lastChangeMillis = System.currentTimeMillis();
				}
				// expand the news again two hours after it was minimized
				if (!this.owner.prefs.getBoolean("newsIsShowing",true))
				{
					if (owner.prefs.getLong("timeOfNewsMin")+2*60*60*1000L<=System.currentTimeMillis())
					{
						PrefsStore.PrefsEditor et = owner.prefs.edit();
						// Committing newsIsShowing as true stops this branch from firing again on
						// the next poll.
						et.putBoolean("newsIsShowing", true); et.commit();
						Message m = this.h.obtainMessage(); m.obj = "rePopItems";
						this.h.sendMessage(m);
					}
				}
				try
				{Thread.sleep(200);}
				catch (InterruptedException e)
				{e.printStackTrace();}
			}
		}
	}
	
	private Context context;
	private TextView textView;
	private Thread refresherThread;
	private NewsRefresher refresher;
	private ImageView minimizerButton, backButton;
	private LinearLayout clickableArea, imageHolder;
	private TransitionView2 transitionView;
	PrefsStore prefs;
	
	/**
	 * Hold String.valueOf(packageName.hashCode()) values split from the stored package strings and
	 * checked against each item's package in rebuildItems. The reload methods replace them whole.
	 */
	private volatile Set currentPackages = new TreeSet();
	private volatile Set allTimePackages = new TreeSet();
	private Set bundledIconKeys = new TreeSet();
	// history
	private LinkedList history = new LinkedList();
	private NewsItem currentItem;
	private List items;
	/**
	 * Sum of the weights in items, the range of the random draw in pickNextItem.
	 */
	private float totalWeight = 0;
	/**
	 * Pixels of screen height taken by other views, subtracted before the text is sized.
	 */
	private int reservedHeight = 0;
	private DownloadManager imageDownloader = null;
	/**
	 * Texts of recent picks, created lazily in pickNextItem and trimmed to ten before each lookup.
	 */
	private LinkedList recentTitles = null;
	/**
	 * Language stored by onResume and compared in restartRefresher.
	 */
	private String language = null;

	Handler handler = new Handler()
	{
		// Runs on the thread that built the view and dispatches on the String in msg.obj. Rebuilds
		// go to a new thread because they parse the whole feed and read preferences.
		public final void handleMessage(Message msg)
		{
			String toWhat = (String)msg.obj;
			
			if (toWhat.equals("change"))
			{
				// While the app is paused the timer still fires, but nothing changes.
				if (!prefs.getBoolean("appPaused",false))
				{
					pickNextItem();
					showCurrentItem();
				}
			}
			else if (toWhat.equals("rePopItems"))
			{new Thread(
					new Runnable()
					{public final void run(){rebuildItems();}}
				).start(); }
			else if (toWhat.equals("setNewsItem"))
			{showCurrentItem();}
			else if (toWhat.equals("downloadedImage"))
			{new Thread(
					new Runnable()
					{public final void run(){rebuildItems();}}
				).start();}
		}
	};

	public NewsView(Context c, PrefsStore ps, int spaceHeight)
	{
		super(c);
		this.context = c;
		this.prefs = ps;
		this.reservedHeight = spaceHeight;
		this.prefs.addListener(this);
		LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.news, this);

		this.minimizerButton = (ImageView)this.findViewById(R.id.newsMinimizer);
		this.minimizerButton.setOnClickListener(this);
		// The minimizer stays hidden unless the flag under AppHelper.isPaidVersionKey is true.
		if (!prefs.getBoolean(AppHelper.isPaidVersionKey, false))
			minimizerButton.setVisibility(View.GONE);
		backButton = (ImageView)this.findViewById(R.id.backTextView);
		backButton.setOnClickListener(this);
		this.clickableArea = (LinearLayout)this.findViewById(R.id.newsClickableLL);
		this.clickableArea.setOnClickListener(this);

		this.imageHolder = (LinearLayout)this.findViewById(R.id.newsLLTrvHolder);
		transitionView = new TransitionView2(this.getContext());
		imageHolder.addView(transitionView);
		
		this.textView = (TextView)this.findViewById(R.id.textViewNews);

		// need to kick off the thread for refreshing! for changing the top item
		refresher = new NewsRefresher(handler, this);
		refresherThread = new Thread(refresher);
		// Started before any items exist. Until the worker below fills items, pickNextItem returns
		// at once and showCurrentItem only queues a pick.
		refresherThread.start();
		
		// translucent rounded background
		int[] grad = new int[]{0x9F101010,0x9F101010};
		GradientDrawable shapeDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,grad);
		shapeDrawable.setDither(true);
		// The corner radius scales with the stored width: a width of 330 gives a radius of 10.
		float round = prefs.getInt("width",100)/33f;
		shapeDrawable.setCornerRadius(round);
		this.setBackgroundDrawable(shapeDrawable);
		
		// set placeholder to news ASAP
		Thread t = new Thread(
				new Runnable()
				{public final void run()
				{
					// Package sets and bundled icon keys load before rebuildItems, which needs
					// them to weight items and check their icons.
					reloadAllTimePackages(); reloadCurrentPackages();
					bundledIconKeys = AppHelper.loadNewsIcons(context);
					rebuildItems(); pickNextItem();
					Message m = handler.obtainMessage();
					// Posted rather than called, so the layout runs on the handler's thread.
					m.obj = "setNewsItem"; handler.sendMessage(m);
				}}
			);
		t.start();
	}

	/**
	 * Loads the current item's icon, sizes the text to fit its share of the screen, and sets how
	 * long the item stays up.
	 */
	private final void layoutNewsItem()
	{
		if (currentItem==null)
			return;

		Bitmap image = null;
		if (currentItem.hasImage)
			image = currentItem.loadBitmap();

		// image
		this.imageHolder.setVisibility(View.GONE);
		if (image!=null)
		{
			this.imageHolder.setVisibility(View.VISIBLE);

			float densityScale = (float)160/prefs.getInt("dpi", 160);
			float width = (float)prefs.getInt("width", 300);
			// Example: dpi 320 and width 760 give 0.5 × 760 / 19 = 20 pixels of rounding.
			float cornerRadius = (densityScale*width)/19f;

			RoundedBitmapDrawable toShow = new RoundedBitmapDrawable(image,cornerRadius,2);
			transitionView.showImage(toShow);
		}
		else
		{
			// A transparent drawable replaces any earlier image in the transition view.
			Drawable da = getResources().getDrawable(R.drawable.transparent256);
			transitionView.showImage(da);
		}

		textView.setText(currentItem.text);
		
		// text size
		Display display = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay();
		
		// height of pane in pixels
		int paneHeight = display.getHeight()-reservedHeight;
		
		int screenWidth = display.getWidth();
		
		int orientation = getResources().getConfiguration().orientation;
		float widthFraction = 0.812f;
		float heightFraction = 0.231f;
		float subtractFirst = 17.325f;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			widthFraction = 0.4205f;
			heightFraction = 0.39f;
			subtractFirst = 29.249998f;
		}
		// Example, portrait: an 800 pixel display with 200 reserved gives 600 × 0.231 = 138.6.
		// Less 17.325 without the paid flag, that leaves a 121 pixel text height.
		float newsTextHeight = paneHeight * heightFraction;
		if (!prefs.getBoolean(AppHelper.isPaidVersionKey, false))
			newsTextHeight -= subtractFirst;
		
		if (getResources().getString(R.string.mode_market).equals("nook"))
			newsTextHeight = newsTextHeight*0.96f;

		float newsTextWidth = screenWidth * widthFraction;
		if (image!=null)
			newsTextWidth = newsTextWidth*0.5833f;
		int height = (int) newsTextHeight;
		int width = (int) newsTextWidth;

		// display time grows with the length of the text
		String s = this.textView.getText().toString();
		int newsRefreshVal = prefs.getInt("newsRefreshRate",6000);
		int spaceCount = 0;
		for (int k=0; k<s.length(); k++) {if(s.charAt(k)==' ')spaceCount++;}
		// The arithmetic runs before the string concatenation, so s is a plain number: 10
		// characters with one space give 200 + 180 + 6000 = 6380 ms.
		s = s.length()*20 + spaceCount*180 + newsRefreshVal+"";
		refresher.setRefreshRate(Integer.valueOf(s));
		
		// A detached TextView is measured, so the visible one keeps its size during the search
		// between 5 and 600.
		TextView temp = new TextView(this.getContext());
		temp.setText(textView.getText().toString());
		float vPaddingProp = 0.25f;
		float lineSpacingMult = 0.96f;
		float lineSpacingExtra = 0.955f;

		float returnedSize = AppHelper.findFittingTextSize(this.getContext(),temp,width,height,5f,600f,
				lineSpacingMult, lineSpacingExtra, vPaddingProp, 0);
		textView.setTextSize(returnedSize);
		
		// Runs last, so a collapsed panel hides the image and text just set.
		updateExpandState();
	}
	
	/**
	 * Resizes the Menu activity's newsHolder by layout weight and shows or hides the panel parts.
	 * The weight is 30, or 26 in landscape, when expanded, and 7.5 or 6.5 when collapsed. The
	 * context must be a Menu.
	 */
	private final void updateExpandState()
	{
		LinearLayout ll = ((Menu)getContext()).newsHolder;
		if (prefs.getBoolean("newsIsShowing",true))
		{
			LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 30f);
			Configuration configuration = getResources().getConfiguration();
			if (configuration.orientation==Configuration.ORIENTATION_LANDSCAPE)
				lpParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 26f);
			ll.setLayoutParams(lpParams);
			backButton.setVisibility(View.VISIBLE);
			// With nothing current yet, showCurrentItem either lays one out, which calls back
			// here, or queues a pick.
			if (currentItem==null)
				this.showCurrentItem();
			else
			{
				if (currentItem.hasImage)
					this.imageHolder.setVisibility(View.VISIBLE);
				this.textView.setVisibility(View.VISIBLE);
				if (prefs.getBoolean(AppHelper.isPaidVersionKey, false))
					this.findViewById(R.id.newsHorizDivider).setVisibility(View.VISIBLE);
				else
					this.findViewById(R.id.newsHorizDivider).setVisibility(View.GONE);

				this.minimizerButton.setImageDrawable(getResources().getDrawable(R.drawable.expander_ic_maximized));
			}
		}
		else
		{
			LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, 0, 7.5f);
			Configuration configuration = getResources().getConfiguration();
			if (configuration.orientation==Configuration.ORIENTATION_LANDSCAPE)
				lpParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, 0, 6.5f);
			ll.setLayoutParams(lpParams);
			backButton.setVisibility(View.GONE);
			this.imageHolder.setVisibility(View.GONE);
			this.textView.setVisibility(View.GONE);
			this.minimizerButton.setImageDrawable(getResources().getDrawable(R.drawable.expander_ic_minimized));

			this.findViewById(R.id.newsHorizDivider).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Synchronized on the view, and called from the constructor's worker and from onKeyChanged.
	 */
	private synchronized void reloadCurrentPackages()
	{
		String currentPackagesStr = prefs.getString("currentInstalledPackagesStr", "");
		currentPackages = AppHelper.splitToTreeSet(currentPackagesStr);
	}
	
	private synchronized void reloadAllTimePackages()
	{
		String allTimePackagesStr = prefs.getString("allTimeInstalledPackagesStr", "");
		allTimePackages = AppHelper.splitToTreeSet(allTimePackagesStr);
	}

	/**
	 * Runs on worker threads. Lines of five characters or fewer after trimming are skipped, so
	 * blank lines add no items.
	 */
	public final void rebuildItems()
	{
		List newItems = new ArrayList();

		String lang = prefs.getString("language", "");
		
		String news = prefs.getString("news", "");
		if (news.equals(""))
			news = AppHelper.buildShareUrlList(getResources().getString(R.string.mode_market));

		String[] stringItems = news.split("\n");
		float weightTotal = 0;
		for (int sti=0; sti<stringItems.length; sti++)
		{
			String str = stringItems[sti];
			str = str.trim();
			if (str.length()>5)
			{
				NewsItem item = new NewsItem(getContext(),prefs,str,bundledIconKeys,lang);
				
				// dont show what you already have, or what you want less!
				if (item.packageName!=null && !item.packageName.equals("none") && !item.packageName.equals(""))
				{
					// The installed lists hold hash strings, so the package name is hashed the
					// same way before lookup.
					String packageHash = String.valueOf(item.packageName.hashCode());
					// These branches replace the click-based weight from NewsItem. A package
					// installed now gets 1/512, and one installed before gets priority / 4, so
					// priority 8 becomes 2.
					if (this.currentPackages.contains(packageHash))
						item.weight = 1.f/512.f;
					else if (this.allTimePackages.contains(packageHash))
						item.weight = item.priority/4f;
					else if (item.packageName.equals(getContext().getApplicationInfo().packageName))
						item.weight = 1.f/512.f; // myself -> so unlikely

					// then composite several items together for weight
					else if (item.key!=null && item.key.contains("Key"))
					{
						// Example: with no paid apps the factor (0+1)^0.79 is 1. With
						// myAppCountKey at 4 and 3 paid apps, a Master item of priority 2 gets 2 ×
						// 4^0.79 × 2, about 12.
						if (item.key.contains("Master"))
							item.weight = ((float)Math.pow(prefs.getInt(AppHelper.myAppCountKey, 1), 0.5f)) * (((float)Math.pow(prefs.getInt("paidAppsCount", 0)+1, 0.79f)) * item.priority);
						else
							item.weight = ((float)item.priority) * ((float)Math.pow(prefs.getInt("paidAppsCount", 0)+1, 0.79f));
					}
				}
				
				newItems.add(item); weightTotal+=item.weight;
			}
		}
		// totalWeight must match the weights in items, because pickNextItem draws its random
		// number against it; both are swapped under the lock pickNextItem holds.
		synchronized (history)
		{
			totalWeight = weightTotal;

			// and last step : reassign to local var (avoid null pointers)
			this.items = newItems;
		}

		// download icons if needed
		if (prefs.getLong("lastTimeDownloadNewsImages")+60*1000L<System.currentTimeMillis())
		{
			// sort can mess with normal view of items order, so clone
			Thread downloadNewsImagesThread = new Thread(
					new Runnable()
					{public final void run()
					{
						// Copies whatever list items holds when the thread runs. The copy is
						// sorted, so missing keys are collected heaviest first.
						List cloned = (List) ((ArrayList)items).clone();
						Collections.sort(cloned);
						List missing = new ArrayList(8);
						for (int k=0; k<cloned.size(); k++)
						{
							NewsItem ni = (NewsItem)cloned.get(k);
							if (ni.hasImage)
							{
								if (!ni.isAvailable())
									missing.add(ni.key);
							}
						}
						if (missing.size()>0)
						{
							prefs.edit().putLong("lastTimeDownloadNewsImages",System.currentTimeMillis()).commit();
							// stop an earlier download before starting a new one
							if (imageDownloader!=null)
								imageDownloader.shutdown();
							if (getResources().getString(R.string.mode_market).equals("gplay")||getResources().getString(R.string.mode_market).equals("gplay2"))
							{
								List firstFive = new ArrayList(8);
								// In these market modes only the five heaviest missing icons are
								// requested.
								for (int k=0; k<Math.min(missing.size(), 5); k++)
									firstFive.add(missing.get(k));
								missing = firstFive;
							}
							imageDownloader = new DownloadManager(getContext(),
							prefs,missing,null,
							"news",false,"newsView",1);
							imageDownloader.start();
							// The downloader's count is sampled after 2 s and again 8 s later.
							// Each change posts downloadedImage, which rebuilds items so fresh
							// NewsItem objects check availability again.
							int previousStatus = imageDownloader.getCount();
							try {Thread.sleep(2000);}
							catch (InterruptedException e) {e.printStackTrace();}
							if (imageDownloader.getCount()!=previousStatus)
							{
								Message m = handler.obtainMessage(); m.obj = "downloadedImage";
								handler.sendMessage(m);
							}
							previousStatus = imageDownloader.getCount();
							try {Thread.sleep(1000*8);}
							catch (InterruptedException e) {e.printStackTrace();}
							if (imageDownloader.getCount()!=previousStatus)
							{
								Message m = handler.obtainMessage(); m.obj = "downloadedImage";
								handler.sendMessage(m);
							}
						}
					}}
				);
			downloadNewsImagesThread.start();
		}
	}
	
	@Override
	public final void onKeyChanged(String changedKey)
	{
		// Each case posts rePopItems instead of rebuilding here. The package sets are reloaded
		// first, so the rebuild sees them.
		if (changedKey.equals("news"))
		{
			Message m = handler.obtainMessage();
			m.obj = "rePopItems"; handler.sendMessage(m);
		}
		else if (changedKey.equals("currentInstalledPackagesStr"))
		{
			reloadCurrentPackages();
			Message m = this.handler.obtainMessage();
			m.obj = "rePopItems"; handler.sendMessage(m);
		}
		else if (changedKey.equals("allTimeInstalledPackagesStr"))
		{
			reloadAllTimePackages();
			Message m = handler.obtainMessage();
			m.obj = "rePopItems"; handler.sendMessage(m);
		}
	}

	// remembers the language and stops the refresher
	public final void onResume()
	{
		this.language = prefs.getString("language", "");
		// A stopped refresher cannot resume, so restartRefresher must follow before the panel
		// rotates again.
		refresher.stop();
	}

	// starts a new refresher and rebuilds the items if the language changed
	public final void restartRefresher()
	{
		if (refresher!=null)
			refresher.stop();
		
		refresher = new NewsRefresher(handler, this);
		refresherThread = new Thread(refresher);
		refresherThread.start();
		
		
		// language is null until onResume has run, so a call before that never rebuilds.
		if (language!=null)
		{
			String newLanguage = prefs.getString("language", "");
			if (!this.language.equals(newLanguage))
			{
				new Thread(
						new Runnable()
						{public final void run(){rebuildItems();}}
					).start();
			}
		}
	}

	public final void pickNextItem()
	{
		// Locked on history, not on this view: reloadCurrentPackages holds the view while a prefs
		// commit holds the store, and this reads prefs.
		synchronized (history)
		{
			// Returns without a pick while no list is built, leaving history unchanged.
			if (items==null || items.size()==0)
				return;

			// The walk order changes on every call. Both ends of a span count as a hit, so a draw
			// on a boundary goes to whichever item comes first.
			Collections.shuffle(items);

			// last candidate, used again when no item is hit
			NewsItem toShow = null;

			do
			{
				// Example: weights 2, 1, 1 give totalWeight 4, and a draw of 2.5 passes the first
				// span [0,2] and hits the second, [2,3]. When all weights are 0, only a draw of
				// exactly 0 hits, landing on the first item.
				float random = (float)(Math.random() * totalWeight);

				// pick an item with a chance proportional to its weight
				float count = 0;
				boolean stillLoading = false;
				for (int ki=0; ki<items.size(); ki++)
				{
					NewsItem niTry = (NewsItem)items.get(ki);

					if (random>=count && random<=count+niTry.weight)
					{
						// An item whose icon is not stored yet is redrawn 99.9% of the time.
						if (!niTry.isAvailable() && Math.random()<0.999) // still loading its image
							stillLoading = true;
						else
							toShow = niTry;
						break;
					}
					count+=niTry.weight;
				}
				if (stillLoading)
					continue;
				if (toShow==null)
					continue;

				// test items are rarely shown to new players
				if (prefs.getInt("gamesStarted",0)<3)
				{
					if (toShow.url!=null && toShow.url.contains("php_test"))
						if (Math.random()<0.98) // 98% chance
							continue;
				}

				if (recentTitles==null) recentTitles = new LinkedList();
				// recently shown items are skipped with a chance that falls with their age
				while(recentTitles.size()>10) recentTitles.removeFirst();
				// recentTitles holds at most ten texts here, newest last, so a higher index means
				// a more recent showing. In a list of three, the newest sits at index 2.
				int found = recentTitles.lastIndexOf(toShow.text);
				if (found>=0)
				{
					// The per-index skip runs from 97% at index 9 down to 10% at index 0. An entry
					// that passes it still reaches the last branch, which skips 98% of the time
					// when history is non-empty and there are two or more items. So index 9 is
					// skipped with chance 0.97 + 0.03 × 0.98.
					if (found==9 && Math.random()<0.97)
						continue; else if (found==8 && Math.random()<0.9)
					continue; else if (found==7 && Math.random()<0.8)
					continue; else if (found==6 && Math.random()<0.7)
					continue; else if (found==5 && Math.random()<0.6)
					continue; else if (found==4 && Math.random()<0.5)
					continue; else if (found==3 && Math.random()<0.4)
					continue; else if (found==2 && Math.random()<0.3)
					continue; else if (found==1 && Math.random()<0.2)
					continue; else if (found==0 && Math.random()<0.1)
					continue;else if (history.size()>0 && items.size()>=2 && !(Math.random()<0.02))
					continue;
				}

				break;
			} while (true);

			history.add(toShow);
			// Keeps the last 15 picks for the back button.
			while (history.size()>15)
				history.removeFirst();
			// recentTitles can reach eleven entries here and is trimmed at the next pick.
			recentTitles.add(toShow.text);
		}
	}

	public final void showCurrentItem()
	{
		// With no history, the pick runs on a worker thread and nothing is shown now; the next
		// change message shows an item.
		if (history.size()==0)
		{
			new Thread(
					new Runnable()
					{public final void run(){pickNextItem();}}
				).start();
		}
		else
		{
			synchronized (history)
			{
				// The last pick is current, so a back press that removes it makes the pick before
				// it current.
				currentItem = (NewsItem)history.getLast();
			}
			
			// reporting
			if (prefs.getString(AppHelper.reportingVerbositiesKey,"").contains("21"))
			{
				// blackberry builds default to not showing news
				boolean show = prefs.getBoolean("showNews",true);
				if (getContext().getResources().getString(R.string.mode_market).equals("blackberry"))
					show = prefs.getBoolean("showNews",false);
				
				if (show && prefs.getBoolean("newsIsShowing",true))
				{
					String eventString = "showing news item "+currentItem.text;
					Analytics.sendEvent(getContext(), eventString);
				}
			}
			
			layoutNewsItem();
		}
	}

	@Override
	public final void onClick(View view)
	{
		if (view==this.minimizerButton)
		{
			PrefsStore.PrefsEditor ed = prefs.edit();
			if (prefs.getBoolean("newsIsShowing",true))
			{
				ed.putBoolean("newsIsShowing",false);
				// The minimize time starts the refresher's countdown to re-expand.
				ed.putLong("timeOfNewsMin",System.currentTimeMillis());
			}
			else
			{
				ed.putBoolean("newsIsShowing",true);
			}
			ed.commit();
			updateExpandState();
		}
		else if (view==this.backButton)
		{
			// Removing the newest entry makes the one before it current. With one or none left, a
			// fresh pick takes its place, so showCurrentItem has something to show whenever items
			// exist.
			if (history.size()>1)
				history.removeLast();
			else
			{
				if (history.size()>0)
					history.removeLast();
				pickNextItem();
			}
		
			// reporting
			if (prefs.getString(AppHelper.reportingVerbositiesKey,"").contains("21"))
			{
				String eventString = "newsView back pressed";
				Analytics.sendEvent(getContext(), eventString);
			}

			showCurrentItem();
			// Restarts the refresher's wait, so the item brought back stays up for a full period.
			refresher.markChanged();
		}
		else if (view==this.clickableArea)
		{
			if (!prefs.getBoolean("newsIsShowing",true))
			{
				// Committed here, before updateExpandState reads it.
				prefs.edit().putBoolean("newsIsShowing",true).commit();
				updateExpandState();
			}
			else if (history.size()>0)
			{
				// go to market / do other actions
				String url = ((NewsItem)history.getLast()).url;
				// The URL opens only when its form matches the market mode. Any other combination
				// opens nothing but can still be counted below.
				if (!url.equals("none"))
				{
					String mode = getResources().getString(R.string.mode_market);
					if ((mode.equals("gplay") || mode.equals("gplay2"))
							&& (url.contains("http") || url.contains("market")))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(android.net.Uri.parse(url));
						getContext().startActivity(intent);
					}
					else if (mode.equals("amazon") && url.contains("http"))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(android.net.Uri.parse(url));
						getContext().startActivity(intent);
					}
					else if (mode.equals("nook") && url.startsWith("ean="))
					{
						// The prefix and all spaces are stripped, so "ean= 123 45" becomes
						// "12345".
						String ean = url.replace("ean=","").replace(" ","");
						Intent intent = new Intent();
						intent.setAction("com.bn.sdk.shop.details");
						intent.putExtra("product_details_ean",ean);
						getContext().startActivity(intent);
					}
					else if (mode.equals("androidpit") && (url.contains("http") || url.contains("market")))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(android.net.Uri.parse(url));
						getContext().startActivity(intent);
					}
					
					if (prefs.getString(AppHelper.reportingVerbositiesKey,"").contains("22"))
					{
						String eventString = "clicked news item "+((NewsItem)history.getLast()).text;
						NewsItem ni = ((NewsItem)history.getLast());
						// Clicks are recorded only inside this reporting branch, so the
						// click-based decay in NewsItem sees them only when the verbosity contains
						// 22.
						ni.incrementClicks();
						Analytics.sendTimedStats(getContext(), prefs, 0.51f, eventString);
					}
				}
			}
		}
	}
}
