/*
 * Runs one quiz game screen: a picture, four name options, a progress counter, link, share and
 * save buttons and an ad holder, all driven by the game object in the application's tracker.
 * onCreate sets window flags and the layout; onResume and rotation call setupViews, which binds
 * the views and either starts a freshly enabled game through nextQuestion or redraws through
 * refreshView. Tapping an option records the answer, its timing and colours; tapping the picture
 * afterwards runs nextQuestion on a worker thread, which posts refresh or onGameOver to the
 * handler so view updates happen on the UI thread. finishGame scores the game, saves statistics
 * and returns to Menu, and onPause writes the lifetime answer counts.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ShowImage extends Activity implements View.OnClickListener, View.OnLongClickListener {

	private ImageView imageView;
	private Display display;
	private int screenWidth;
	private int screenHeight;
	
	private LinearLayout adContainer;
	private AdContainer adView;
	
	/**
	 * Package-visible because ScreenshotTask reads its root view to capture the screen.
	 */
	TextView option1View;
	private TextView option2View;
	private TextView option3View;
	private TextView option4View;
	
	private ImageButton linkButton;
	private ImageButton downloadButton;
	private ImageButton emailButton;
	
	private TextView counterView;
	
	private Drawable correctBackground;
	private Drawable incorrectBackground;
	
	/**
	 * Set true by nextQuestion on a worker thread, then polled and cleared by the automated-play
	 * thread started in onLongClick; volatile so each thread sees the other's writes.
	 */
	private volatile boolean answered = false;
	
	/**
	 * Holds the four option views in on-screen order, so list index i matches choice index i of
	 * the current question; setupViews clears and refills it on every call.
	 */
	private List optionViews = new ArrayList(4);
	
	/**
	 * Counter text size cached per orientation; -1 means not fitted yet.
	 */
	private float landscapeTextSize = -1;
	private float portraitTextSize = -1;
	
	/**
	 * Set only when automated play starts; on test devices finishGame divides the time since then
	 * by the question count.
	 */
	private long questionStartTime = 0;
	/**
	 * Lifetime answer counts, loaded once in onCreate, incremented per answer and written back in
	 * onPause.
	 */
	private int totalAnswered = 0;
	private int totalCorrect = 0;
	
	/**
	 * Self references for use inside the anonymous handler and runnables, where this would mean
	 * the inner object.
	 */
	Activity activity = this;
	ShowImage context = this;
	
	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there; worker
	 * threads, dialogs and ScreenshotTask send it a command string in msg.obj.
	 */
	Handler handler = new Handler(){
		@Override
		public final void handleMessage(Message msg) {
			String command = (String )msg.obj;
			if(command.equals("refresh")){
				refreshView();
			}
			else if(command.equals("onGameOver") && !isFinishing()){
				// a second game-over, from a second tap, finds the game already finished
				finishGame();
			}
			else if(command.startsWith("endgame")){
				// Dialog answers arrive with the endgame prefix; only one containing yes ends the
				// game, anything else leaves it running.
				if(command.contains("yes")){
					AppHelper.showMessageIfVerbose("15", activity, ((MyApp )getApplication()), "game ended early");
					finishGame();
				}
			}
			// for development and testing
			else if(command.startsWith("clickRandomChoice")){
				double d = Math.random();
				// Math.random is in [0,1), so d*4 truncates to 0..3, e.g. 0.62 gives 2.48 and taps
				// the third option.
				int choiceIndex = (int )(d * 4);
				if(choiceIndex==0){
					option1View.performClick();
				}
				if(choiceIndex==1){
					option2View.performClick();
				}
				if(choiceIndex==2){
					option3View.performClick();
				}
				if(choiceIndex==3){
					option4View.performClick();
				}
			}
			else if(command.startsWith("clickAdvance")){
				// Goes through onClick, which advances only if the current question has been
				// answered.
				imageView.performClick();
			}
			else if(command.startsWith("buyFull") && command.contains("_yes")){
				AppHelper.showMessageIfVerbose("22", activity, ((MyApp )getApplication()), "clicked go to app store in game");
				// Opens the store listing whose id comes from the gplay_key string resource.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
			        .setData(Uri.parse("market://details?id=" + context.getResources().getString(R.string.gplay_key)));
				context.startActivity(goToMarket);
			}
		};
	};
	
	/**
	 * Ends the game if its goal is reached, otherwise moves on to the next
	 * question, and lets the activity know that the question was handled.
	 */
	private void nextQuestion(){
		// Every caller shown runs this on a worker thread, so view work is left to the handler
		// messages posted here.
		if(((MyApp )getApplication()).getTracker().getGame().hasReachedGoal()){
			Message msg = handler.obtainMessage();
			msg.obj = "onGameOver";
			handler.sendMessage(msg);
		}
		else{
			((MyApp )getApplication()).getTracker().getGame().advanceIfAnswered();
			Message msg = handler.obtainMessage();
			msg.obj = "refresh";
			handler.sendMessage(msg);
		}
		// Marked after the message is posted, which frees the automated-play loop to tap the next
		// answer.
		answered = true;
		if(((MyApp )getApplication()).isScreenshotMode){
			// In screenshot mode each question starts a new ScreenshotTask, which ends by clicking
			// the picture and so calls this method again.
			new Thread(new ScreenshotTask(this)).start();
		}
	}
	
	/**
	 * The function sets up all of the ui elements. Basically it is called
	 * by the system or acts as a reset. this method should be called
	 * when the screen is being rotated. It basically looks at the current
	 * application state and paints the gui labels, buttons and ads.
	 */
	private final void setupViews() {
		
		// setupViews runs again on rotation and resume, so the old ad is cleared before a holder
		// is chosen again.
		if(adContainer!=null){
			adContainer.removeAllViews();
		}
		
		// pick a new random ad placement once the last choice is older than thirty minutes
		float placement = ((MyApp )getApplication()).prefs.getFloat("adPlacementRan", 0.5f);
		long lastTime = ((MyApp )getApplication()).prefs.getLong("timeOfLastAdPlacementChoice");
		long thirtyMins = 1000 * 60 * 30;
		// E.g. a choice made 31 minutes ago fails this test and a new value in [0,1) is drawn;
		// within 30 minutes the stored value is reused.
		if(lastTime + thirtyMins < System.currentTimeMillis()){
			placement = (float) Math.random();
			// Final copy for the saving thread; the local placement is used at once without
			// waiting for the write.
			final float randomPlacement = placement;
			new Thread(new Runnable(){
				public void run(){
					PrefsStore.PrefsEditor editor = ((MyApp )getApplication()).prefs.edit();
					editor.putFloat("adPlacementRan", randomPlacement);
					editor.putLong("timeOfLastAdPlacementChoice", System.currentTimeMillis());
					editor.commit();
				}
			}).start();
		}
		
		// Both holders are hidden first, then free versions show one: holder 0 when placement is
		// at most the orientation's threshold, else holder 1, e.g. 0.3 against the default 0.5
		// picks holder 0. Paid versions leave both hidden.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			float horiz0perc = ((MyApp )getApplication()).prefs.getFloat("horiz0_perc", 0.5f);
			float horiz1perc = ((MyApp )getApplication()).prefs.getFloat("horiz1_perc", 0.5f);
			((LinearLayout )findViewById(R.id.adHolder0)).setVisibility(View.GONE);
			((LinearLayout )findViewById(R.id.adHolder1)).setVisibility(View.GONE);
			((LinearLayout )findViewById(R.id.adHolderParent0)).setVisibility(View.GONE);
			((LinearLayout )findViewById(R.id.adHolderParent1)).setVisibility(View.GONE);
			if(((MyApp )getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)==false){
				if(placement <= horiz0perc){
					adContainer = (LinearLayout )findViewById(R.id.adHolder0);
					((LinearLayout )findViewById(R.id.adHolderParent0)).setVisibility(View.VISIBLE);
					((LinearLayout )findViewById(R.id.adHolder0)).setVisibility(View.VISIBLE);
				}
				else{
					adContainer = (LinearLayout )findViewById(R.id.adHolder1);
					((LinearLayout )findViewById(R.id.adHolderParent1)).setVisibility(View.VISIBLE);
					((LinearLayout )findViewById(R.id.adHolder1)).setVisibility(View.VISIBLE);
				}
			}
		}
		else{
			float vert0perc = ((MyApp )getApplication()).prefs.getFloat("vert0_perc", 0.5f);
			float vert1perc = ((MyApp )getApplication()).prefs.getFloat("vert1_perc", 0.5f);
			((LinearLayout )findViewById(R.id.adHolder0)).setVisibility(View.GONE);
			((LinearLayout )findViewById(R.id.adHolder1)).setVisibility(View.GONE);
			((LinearLayout )findViewById(R.id.adHolderParent0)).setVisibility(View.GONE);
			((LinearLayout )findViewById(R.id.adHolderParent1)).setVisibility(View.GONE);
			if(((MyApp )getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)==false){
				if(placement <= vert0perc){
					adContainer = (LinearLayout )findViewById(R.id.adHolder0);
					((LinearLayout )findViewById(R.id.adHolderParent0)).setVisibility(View.VISIBLE);
					((LinearLayout )findViewById(R.id.adHolder0)).setVisibility(View.VISIBLE);
				}
				else{
					adContainer = (LinearLayout )findViewById(R.id.adHolder1);
					((LinearLayout )findViewById(R.id.adHolderParent1)).setVisibility(View.VISIBLE);
					((LinearLayout )findViewById(R.id.adHolder1)).setVisibility(View.VISIBLE);
				}
			}
		}
		
		// Refreshes the previous ad view before a new one replaces it below.
		if(adView!=null){
			adView.refresh();
		}
		
		// Same paid-version test as above, so adContainer has just been set whenever this branch
		// adds the new ad to it.
		if(!((MyApp )getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)){
			adView = new AdContainer(this, ((MyApp )getApplication()).prefs);
			adContainer.addView(adView);
		}
		
		// Screen size in pixels, used for the link button size here and for text fitting in
		// refreshView.
		display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        
        imageView = (ImageView )findViewById(R.id.image);
		imageView.setOnClickListener(this);
		imageView.setOnLongClickListener(this);
		
		counterView = (TextView )findViewById(R.id.textViewCounter);
		counterView.setOnLongClickListener(this);
		
		// The list is cleared and refilled in option order so indexes 0 to 3 line up with the
		// choices.
		option1View = (TextView )findViewById(R.id.textViewOption1);
	    optionViews.clear();
	    optionViews.add(option1View);
		
		option2View = (TextView )findViewById(R.id.textViewOption2);
		optionViews.add(option2View);
		
		option3View = (TextView )findViewById(R.id.textViewOption3);
		optionViews.add(option3View);
		
		option4View = (TextView )findViewById(R.id.textViewOption4);
		optionViews.add(option4View);
		
		linkButton = (ImageButton )findViewById(R.id.link);
        linkButton.setOnClickListener(this);
        
        // Square link button sized to the shorter screen side divided by 4.9, with a ninth of that
        // as margin, e.g. a 1080 by 1920 screen gives 220 px and 24 px margins.
        int defaultWidth = (int )(Math.min(screenWidth,screenHeight)/4.9f);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
        		defaultWidth,
        		defaultWidth);
        layoutParams.setMargins(defaultWidth/9,defaultWidth/9,0,0);
        linkButton.setLayoutParams(layoutParams);
		
        downloadButton = (ImageButton )findViewById(R.id.downloadButtonInGame);
        downloadButton.setOnClickListener(this);
        
        emailButton = (ImageButton )findViewById(R.id.emailImageButtonInGame);
        emailButton.setOnClickListener(this);
        
		correctBackground = getResources().getDrawable(R.drawable.shapeforwikilinkcorrect);
		incorrectBackground = getResources().getDrawable(R.drawable.shapeforwikilinkincorrect);
		correctBackground.setDither(true);
		incorrectBackground.setDither(true);
		
		// Starts with the correct-answer background; refreshView and onClick switch it to match
		// the answer.
		linkButton.setBackgroundDrawable(correctBackground);
		
		AppHelper.isFeatureEnabled();
		emailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
		downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
		
		// The enabled flag marks a freshly started game; clearing it at once means later rotations
		// and resumes only redraw.
		if(((MyApp )getApplication()).getTracker().getGame().enabled){
			((MyApp )getApplication()).getTracker().getGame().enabled = false;
			
			// Background housekeeping: counts the started game, then after 800 ms prunes saved
			// games.
			new Thread(new Runnable(){
				public void run(){
					
					PrefsStore.PrefsEditor editor = ((MyApp )getApplication()).prefs.edit();
					int gamesStarted = ((MyApp )getApplication()).prefs.getInt("gamesStarted", 0);
					editor.putInt("gamesStarted", gamesStarted + 1);
					editor.commit();
					
					try {
						Thread.sleep(800);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// delete all but last 14 files that
					// start with "gameQuestions"
					Set sorted = new TreeSet();
					// Saved game files are named gameQuestions plus a number; numbers are stored
					// negated so the ascending TreeSet yields the newest first.
					String[] files = context.fileList();
					for(String f : files){
    					if(f.startsWith("gameQuestions")){
    						String trim = f.replace("gameQuestions", "");
    						int num = Integer.valueOf(trim);
    						sorted.add(-1 * num);
    					}
    				}
					List gamesToDelete = new ArrayList(2);
					int rank = 0;
					for(Iterator i=sorted.iterator(); i.hasNext(); ){
						Integer num = (Integer )i.next();
						// Ranks 0 to 13 are kept, e.g. games 1 to 20 keep 20 down to 7 and delete
						// 6 down to 1.
						if(rank++ >= 14){ // will delete the 15th largest and beyond
							Integer positive = Math.abs(num);
							gamesToDelete.add(positive);
						}
					}
					for(Iterator i=gamesToDelete.iterator(); i.hasNext(); ){
						Integer num = (Integer )i.next();
						// Each old game loses both its questions file and its matching metadata
						// entry.
						String fileToDelete = "gameQuestions"+num;
						StorageHelper.deleteInternalFile(context, fileToDelete);
						fileToDelete = "gameMetaData"+num;
						((MyApp )getApplication()).gamePrefs.edit().remove(fileToDelete).commit();
					}
					
					// clean up old game questions that might have not been deleted
					Map map = ((MyApp )getApplication()).gamePrefs.getAll();
					Set set = map.keySet();
					for(Iterator i=set.iterator(); i.hasNext(); ){
						String key = (String )i.next();
						if(key.startsWith("gameQue")){
							((MyApp )getApplication()).gamePrefs.edit().remove(key).commit();
							// The break limits this pass to one matching key per run.
							break;
						}
					}
				}
			}).start();
			
			// Loads the first question on a worker thread; nextQuestion posts refresh once it is
			// ready.
			new Thread(new Runnable(){
				public void run(){
					nextQuestion();
				}
			}).start();
		}
		else{
			// An existing game is redrawn directly, since this runs on the UI thread.
			refreshView();
		}
	}
	
	public final void refreshView(){
		
		// First-game hint: shown while fewer than 3 games were started, no answer is recorded yet,
		// screenshot mode is off and the last prompt is over 60 s old.
		if(((MyApp )getApplication()).prefs.getInt("gamesStarted", 0) < 3 && 
				((MyApp )getApplication()).getTracker().getGame().getProgress().getValueCount()<=0 &&
				!((MyApp )getApplication()).isScreenshotMode &&
				((MyApp )getApplication()).prefs.getLong("lastTimeShowGameStartPrompt") + 60000 < System.currentTimeMillis()
				){
			
			// Posted to the parent view's queue so the dialog opens after this refresh finishes.
			findViewById(R.id.showImageParent).post(new Runnable(){
				public void run(){
					AppHelper.showAlertDialog(null,"",getResources().getString(R.string.popupFirstGame),context.activity);
				}
			});
			// Storing the time keeps refreshes within the next minute from repeating the prompt.
			PrefsStore.PrefsEditor editor = ((MyApp )getApplication()).prefs.edit();
			editor.putLong("lastTimeShowGameStartPrompt", System.currentTimeMillis());
			editor.commit();
		}
		
		// Shows the on-screen question number over the required count, e.g. 4 recorded answers of
		// 20 show 5/20.
		counterView.setText("" + 
				(((MyApp )getApplication()).getTracker().getGame().getProgress().getValueCount()+1) 
				+ "/" + ((MyApp )getApplication()).getTracker().getGame().getRequiredCorrect());
		Drawable drawable = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getImage();
		
		// Special builds count how often each image file and each decoded name has been shown, in
		// maps held by the application.
		if(((MyApp )getApplication()).isSpecialBuild){
			
			// count how often each image and each name has been shown
			String filename = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getImageName();
			if(!((MyApp )getApplication()).cachedMap.keySet().contains(filename)){
				((MyApp )getApplication()).cachedMap.put(filename, 0);
			}
			int val = (Integer )((MyApp )getApplication()).cachedMap.get(filename);
			((MyApp )getApplication()).cachedMap.put(filename, val+1);
			
			String str = AppHelper.decodeUnderscores(filename);
			if(!((MyApp )getApplication()).extraMap.keySet().contains(str)){
				((MyApp )getApplication()).extraMap.put(str, 0);
			}
			int val2 = (Integer )((MyApp )getApplication()).extraMap.get(str);
			((MyApp )getApplication()).extraMap.put(str, val2+1);
			
			// Half the time builds a listing sorted by count; adding up to 0.5 of random noise
			// keeps equal counts as separate TreeMap keys while floor recovers the count, e.g.
			// count 3 becomes a key between 3.0 and 3.5.
			if(Math.random()<0.5){
				StringBuilder sb = new StringBuilder();
				
				Map sorted = new TreeMap();
				Set set = ((MyApp )getApplication()).extraMap.keySet();
				for(Iterator i=set.iterator(); i.hasNext();){
					String key = (String )i.next();
					int value = (Integer )((MyApp )getApplication()).extraMap.get(key);
					sorted.put(value + Math.random()/2, key);
				}
				
				Map sorted2 = new TreeMap();
				Set set2 = ((MyApp )getApplication()).cachedMap.keySet();
				for(Iterator i=set2.iterator(); i.hasNext();){
					String key = (String )i.next();
					int value = (Integer )((MyApp )getApplication()).cachedMap.get(key);
					sorted2.put(value + Math.random()/2, key);
				}
				
				Set nameCountKeys = sorted.keySet();
				for(Iterator i=nameCountKeys.iterator(); i.hasNext();){
					Double val0 = (Double )i.next();
					int value = (int )Math.floor(val0);
					String output = sorted.get(val0) + ":" + value + "\n";
					sb.append(output);
				}
				
				sb.append("\n\n\n\n");
				
				Set fileCountKeys = sorted2.keySet();
				for(Iterator i=fileCountKeys.iterator(); i.hasNext();){
					Double val0 = (Double )i.next();
					int value = (int )Math.floor(val0);
					String output = sorted2.get(val0) + ":" + value + "\n";
					sb.append(output);
				}
			}
		}
		
		imageView.setImageDrawable(drawable);
		
		String language = ((MyApp )getApplication()).prefs.getString("language", "");
		for(int i=0; i<4; i++){
			TextView option = (TextView )optionViews.get(i);
			String name = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getChoice(i);
			// Choices are stored by English name; other languages show the label from the
			// tracker's index.
			if(!language.equals("en")){ // if not english, then show the looked up name
				name = ((MyApp )getApplication()).getTracker().getIndex().get(name).label;
			}
			option.setText(name);
			option.setOnClickListener(this);
			option.setTextColor(Color.WHITE);
		}
		
		// Starts large and takes the minimum over the four options, so all options share the size
		// that fits the hardest one.
		float textSize = 700;
		for(int i=0; i<4; i++){
			TextView option = (TextView )optionViews.get(i);
			
			float fittedSize = -1;
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
				// Landscape gives each option 42.5% of the width and a quarter of the height, the
				// first option 78% of that width, e.g. 1920 px wide gives 816 px and 636 px.
				int w = (int )(screenWidth * 0.425f);
				int h = (int )(screenHeight * 0.25f);
				if(i==0){
					w = (int )(screenWidth * 0.425f * 0.78f);
				}
				fittedSize = AppHelper.findFittingTextSize(this, option.getText().toString(), w, h, 8, textSize, 0.93f, 0.49f, 0.75f);
			}
			else{
				// Portrait gives each option the full width and an eighth of the height, the first
				// option 78% of the width.
				int w = screenWidth;
				int h = (int )(screenHeight * 0.125f);
				if(i==0){
					w = (int )(screenWidth * 0.78f);
				}
				fittedSize = AppHelper.findFittingTextSize(this, option.getText().toString(), w, h, 4, textSize, 0.93f, 0.54f, 0.25f);
			}
			textSize = Math.min(fittedSize, textSize);
		}
		for(int i=0; i<4; i++){
			((TextView )optionViews.get(i)).setTextSize(textSize);
		}
		
		// Fitted once per orientation to the sample 99/100 and cached, so the counter keeps one
		// size as its digits change.
		float textSizeCounter = -1;
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
			if(landscapeTextSize!=-1){
				textSizeCounter = landscapeTextSize;
			}
			else{
				textSizeCounter = AppHelper.findFittingTextSize(this, "99/100",
					(int )(screenWidth * 0.0933f), (int )(screenHeight * 0.25f), 4, 500, 0.88f, 0.6f, 0.25f);
				landscapeTextSize = textSizeCounter;
			}
		}
		else{
			if(portraitTextSize!=-1){
				textSizeCounter = portraitTextSize;
			}
			else{
				textSizeCounter = AppHelper.findFittingTextSize(this, "99/100",
					(int )(screenWidth * 0.2f), (int )(screenHeight * 0.125f), 4, 500, 0.92f, 0.80f, 0.25f);
				portraitTextSize = textSizeCounter;
			}
		}
		counterView.setTextSize(textSizeCounter);
		
		// Answered questions, e.g. after rotation, get their colours back: a wrong pick red and
		// the correct choice green.
		if(((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().isAnswered()){
			
			int indOfSelected = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getChosenIndex();
			int indOfCorrect = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectIndex();
			
			if(indOfCorrect!=indOfSelected){
				((TextView )optionViews.get(indOfSelected)).setTextColor(Color.RED);
			}
			
			((TextView )optionViews.get(indOfCorrect)).setTextColor(Color.GREEN);
			String targetName = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectChoice();
			String wikiUrl = ((MyApp )getApplication()).getTracker().getIndex().getWikiUrl(targetName, language);
			// The link button is shown only when the index has a wiki URL other than none; its
			// background marks the answer right or wrong.
			if(wikiUrl!=null && !wikiUrl.equals("none")){
				linkButton.setVisibility(View.VISIBLE);
				if(indOfCorrect==indOfSelected){
					linkButton.setBackgroundDrawable(correctBackground);
				}
				else{
					linkButton.setBackgroundDrawable(incorrectBackground);
				}
			}
			
			AppHelper.isFeatureEnabled();
			emailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
			downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
			
			// Save and share buttons appear only when prefs record writable external storage and
			// more than 10 MB free.
			if(((MyApp )getApplication()).prefs.getBoolean(AppHelper.sdCardWriteableKey, false)
					&& ((MyApp )getApplication()).prefs.getFloat(AppHelper.freeExternalMegsKey, -1)>10){
				downloadButton.setVisibility(View.VISIBLE);			
				emailButton.setVisibility(View.VISIBLE);
			}
			
		}
		else{
			// Unanswered questions hide the buttons and start the question's timer, read back
			// through getElapsedTime when an option is tapped.
			linkButton.setVisibility(View.INVISIBLE);
			downloadButton.setVisibility(View.INVISIBLE);
			emailButton.setVisibility(View.INVISIBLE);
			((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().startTimer();
		}
	}
	
	/**
	 * Runs on the UI thread from the handler, after onGameOver or a confirmed early end.
	 */
	final void finishGame() {
		
		if(((MyApp )getApplication()).prefs.getBoolean("isTestDevice", false)){
			// Average time per question over the automated run, e.g. 60000 ms for 20 questions
			// gives 3000.
			long timeElapsed = System.currentTimeMillis() - questionStartTime;
			int timePerQuestion = (int )(timeElapsed / ((MyApp )getApplication()).getTracker().getGame().getRequiredCorrect());
			Analytics.sendStats(this, ((MyApp )getApplication()).prefs, "time per question: " + timePerQuestion);
		}
		
		// Score constants come from prefs with defaults; paid versions raise k1 and k2 by 20% and
		// 5%, rooted free ones lower them by 8% and 2.5%, e.g. k1 130 becomes 156 or 119.6.
		float k1 = ((MyApp )getApplication()).prefs.getFloat("score_k1", 130.0f);
		float k2 = ((MyApp )getApplication()).prefs.getFloat("score_k2", 80.0f);
		float k3 = ((MyApp )getApplication()).prefs.getFloat("score_k3", 0.5f);
		float k4 = ((MyApp )getApplication()).prefs.getFloat("score_k4", 0.33f);
		
		int difficulty = ((MyApp )getApplication()).prefs.getInt("difficulty", 50);
		
		if(((MyApp )getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)){
			k1 *= 1.2f;
			k2 *= 1.05f;
		}
		else if(((MyApp )getApplication()).prefs.getBoolean("isRooted", false)){
			k1 *= 0.92f;
			k2 *= 0.975f;
		}
		double score = ((MyApp )getApplication()).getTracker().getGame().getProgress().computeScore(k1, k2, k3, k4, difficulty);
		
		// The rankings refresh time is recorded unless the network setting is roaming.
		if(!((MyApp )getApplication()).prefs.getString("network", "none").equals("roaming")){
			((MyApp )getApplication()).getRankingsRefresher().recordRankingsRefreshTime();
		}
		
		PrefsStore.PrefsEditor editor = ((MyApp )getApplication()).prefs.edit();
		
		editor.putFloat("lastGameScore", (float )score);
		// With -1 as the default, the first game's score becomes the best whenever it exceeds -1.
		float lastBest = ((MyApp )getApplication()).prefs.getFloat("bestGameScore", -1);
		if(score > lastBest){
			editor.putFloat("bestGameScore", (float )score);
		}
		// Percent correct is the correct count over the required count; the tiny addend keeps the
		// division defined when that count is 0, e.g. 15 of 20 gives about 74.996, shown as 75.
		float avg = ((MyApp )getApplication()).getTracker().getGame().getProgress().getCount() * 100 /
				(((MyApp )getApplication()).getTracker().getGame().getRequiredCorrect() + 0.0009765625f);
		editor.putFloat("lastGamePercCorr", avg);
		
		int gamesPlayed = ((MyApp )getApplication()).prefs.getInt("gamesPlayed", 0);
		int gamesPlayed2 = gamesPlayed;
		gamesPlayed2 += 1;
		editor.putInt("gamesPlayed", gamesPlayed2);
		
		editor.putLong(AppHelper.timeOfLastGameKey, System.currentTimeMillis());
		
		editor.commit();

		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(0);
		final String outputWithNoDecimals = formatter.format(avg);
		
		// Score as a percentage truncated to two decimals, e.g. 0.87654 becomes 87.65.
		String scoreToDisplay = String.valueOf(Math.floor(score*10000)/100);
		final String metaData = "length:" + ((MyApp )getApplication()).getTracker().getGame().getProgress().getValueCount() 
				+ " difficulty:" + difficulty 
				+ " score:" + scoreToDisplay 
				+ " percCorrect:" + outputWithNoDecimals;
		
		// Uses the count from before this game's increment, the same number onClick used for this
		// game's gameQuestions file, so both share one suffix and the pruning in setupViews
		// removes them together.
		final String metaDataKey = "gameMetaData"+(gamesPlayed2 - 1);
		new Thread(new Runnable(){
			public void run(){
				((MyApp )getApplication()).gamePrefs.edit().putString(metaDataKey, metaData).commit();
			}
		}).start();
		
		// log
		boolean shouldSendMetaData = ((MyApp )getApplication()).prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("15");

		if(shouldSendMetaData){
			
			formatter.setGroupingUsed(false);
			
			StringBuilder sb = new StringBuilder();
			// The include list skips none; commas go between items by position, so neither list
			// ends with one.
			Set includedCategories = GameSettings.getIncludes();
			includedCategories.remove("none");
			Set excludedCategories = GameSettings.getExcludes();
			int allExclCount = excludedCategories.size();
			sb.append(" includes:");
			int includeIndex = 0;
			for(Iterator i=includedCategories.iterator(); i.hasNext(); ){
				String str = (String )i.next();
				sb.append(str);
				if(includeIndex++ < includedCategories.size()-1){
					sb.append(",");
				}
			}
			sb.append(" excludes:");
			int excludeIndex = 0;
			for(Iterator i=excludedCategories.iterator(); i.hasNext(); ){
				String str = (String )i.next();
				sb.append(str);
				if(excludeIndex++ < allExclCount - 1){
					sb.append(",");
				}
			}
			
			ScoreTracker tracker = ((MyApp )getApplication()).getTracker().getGame().getProgress();
			String message = "game over" + " perc corr:" + outputWithNoDecimals + " score:" + (Math.floor(score*100)/100)
					+ " avg time:" + formatter.format(tracker.getTrimmedAverage()) + " length of game:" 
					+ tracker.getValueCount() + " difficulty:" + difficulty
					+ " " + sb.toString()
					+ " total games:" + gamesPlayed2;
			Analytics.sendStats(this, ((MyApp )getApplication()).prefs, 
					message);		
		}
		
		// Resets the mode and frees the game before finishing and opening Menu.
		GameSettings.setMode(GameSettings.Mode.NONE);
		
		((MyApp )getApplication()).getTracker().getGame().releaseAll();
		
		// go back to the menu activity
		Intent intent = new Intent(this, Menu.class);
		finish();
		startActivity(intent);
		
	}
	
	@Override
	public void onClick(View v) {
		
		// The picture advances only after an answer; nextQuestion runs on a worker thread.
		if(v == imageView){
			
			if(((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().isAnswered()){
			
				new Thread(new Runnable(){
					public void run(){
						nextQuestion();
					}
				}).start();
			}
		}
		else if(v==linkButton){
			// Special builds with the store flag ignore the link tap.
			if(((MyApp )getApplication()).isSpecialBuild 
					&& ((MyApp )getApplication()).hasStoreFlag){
				// don't do anything
			}
			else{
				((MyApp )getApplication()).delayPause(5000);
				String targetName = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectChoice();
				String wikiUrl = ((MyApp )getApplication()).getTracker().getIndex()
					.getWikiUrl(targetName, ((MyApp )getApplication()).prefs.getString("language", ""));
				// Values without http are taken as article names on English Wikipedia.
				if(!wikiUrl.contains("http")){
					wikiUrl = "http://en.wikipedia.org/wiki/"+wikiUrl;
				}
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", wikiUrl);
				startActivity(intent);
			}
		}
		else
		if(v==emailButton){
			// Shares the correct answer's display name, the image file and its wiki URL.
			String targetName = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectChoice();
			String displayName = ((MyApp )getApplication()).getTracker().getIndex().get(targetName).name;
			String localFileName = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getImageName();
			AppHelper.showMessageIfVerbose("05", (Activity )context, ((MyApp )getApplication()), "clicked email image in game "+localFileName);
			
			String wikiUrl = ((MyApp )getApplication()).getTracker().getIndex().getWikiUrl(targetName, ((MyApp )getApplication()).prefs.getString("language", ""));
			AppHelper.shareImage((MyApp )getApplication(), this, 
					displayName, localFileName, wikiUrl);
		}
		else if(v==downloadButton){
			String localFileName = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getImageName();
			AppHelper.showMessageIfVerbose("05", (Activity )context, ((MyApp )getApplication()), "clicked save to gallery in game "+localFileName);
			AppHelper.maybeShowImageSavePathPopup((MyApp )getApplication(), this, localFileName);
		}
		else 
		if(!((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().isAnswered()){// optionView
			String queryStr = "";
			boolean wasCorrect = false;
			for(int i=0; i<4; i++){
				TextView option = (TextView )optionViews.get(i);
				if(v==option){
					queryStr = option.getText().toString(); // this is user chosen
					
					// record the chosen option
					((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().setChosenIndex(i);
			    	int indOfSelected = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getChosenIndex();
			    	// If the pick did not register, the choices are logged and index 0 is used so
			    	// the colour lookups below get a valid index.
			    	if(indOfSelected==-1){
			    		
			    		Analytics.sendEvent(context, 
								"error: indOfSelected==-1 correct:"
								+((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectChoice());
			    		
			    		StringBuilder sb2 = new StringBuilder();
			    		for(int j=0; j<4; j++){
			    			sb2.append(j+":"+((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getChoice(j));
			    		}
			    		
			    		Analytics.sendStats(context, ((MyApp )getApplication()).prefs, 
								sb2.toString());
			    		
						indOfSelected = 0;
			    	}
					((TextView )optionViews.get(indOfSelected)).setTextColor(Color.RED);
					int indOfCorrect = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectIndex();
					// Same fallback when the correct index is missing.
					if(indOfCorrect==-1){

						Analytics.sendEvent(context, 
								"error: indOfCorrect==-1 correct:"
								+((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectChoice());
						
						StringBuilder sb2 = new StringBuilder();
			    		for(int j=0; j<4; j++){
			    			sb2.append(j+":"+((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getChoice(j));
			    		}
			    		
			    		Analytics.sendStats(context, ((MyApp )getApplication()).prefs, 
								sb2.toString());
			    		
						indOfCorrect = 0;
					}
					((TextView )optionViews.get(indOfCorrect)).setTextColor(Color.GREEN);
					wasCorrect = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().isCorrect();
			    	((MyApp )getApplication()).getTracker().getGame().getProgress().recordHit(wasCorrect);
			    	
			    	// record how long the answer took, capping it and replacing outliers
			    	long elapsedMillis = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getElapsedTime();
			    	// Elapsed time is capped at 2^30-1 ms so the int cast keeps its value, and
			    	// times under 40 ms are stored as 2000 ms, e.g. 25 ms becomes 2000.
			    	if(elapsedMillis>1073741823){
			    		elapsedMillis = 1073741823;
			    	}
			    	int answerMillis = (int )elapsedMillis;
			    	int outlierMin = 40;
			    	if(answerMillis < outlierMin){
			    		answerMillis = 2000;
			    	}
			    	((MyApp )getApplication()).getTracker().getGame().getProgress().addValue( answerMillis);
				}
			}
			
			// These lifetime counters live only in fields until onPause saves them.
			if(wasCorrect){
				totalAnswered++;
				totalCorrect++;
			}
			else{
				totalAnswered++;
			}
			
			// Verbosity 16 sends one event per answer with categories, difficulty, image, wrong
			// names and the user's pick.
			boolean shouldSendMetaData = ((MyApp )getApplication()).prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("16");
			if(shouldSendMetaData){
				Question question = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion();
				String correctName = question.getCorrectChoice();
				List wrongNames = question.getChoices();
				wrongNames.remove(correctName);
				Analytics.sendEvent(context, 
						"result for question"
						+" includes:" + ((MyApp )getApplication()).getTracker().getGame().getIncludedCategoriesString() 
						+ " excludes:" + ((MyApp )getApplication()).getTracker().getGame().getExcludedCategoriesString() 
						+ " difficulty:" + ((MyApp )getApplication()).prefs.getInt("difficulty", -1) +
						" correct:" + question.getImageName() 
						+ " wrong:" + wrongNames
						+ " answer:" + queryStr
						+ " wasAnswerCorrect:" + wasCorrect);
			}
			
			// Same link and button rules as refreshView, with the fresh result choosing the link
			// colour.
			String targetName = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().getCorrectChoice();
			String wikiUrl = ((MyApp )getApplication()).getTracker().getIndex().getWikiUrl(targetName, ((MyApp )getApplication()).prefs.getString("language", ""));
			if(wikiUrl!=null && !wikiUrl.equals("none")){
				linkButton.setVisibility(View.VISIBLE);
				if(wasCorrect){
					linkButton.setBackgroundDrawable(correctBackground);
				}
				else{
					linkButton.setBackgroundDrawable(incorrectBackground);
				}
			}
			
			AppHelper.isFeatureEnabled();
			emailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
			downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
			
			if(((MyApp )getApplication()).prefs.getBoolean(AppHelper.sdCardWriteableKey, false)
					&& ((MyApp )getApplication()).prefs.getFloat(AppHelper.freeExternalMegsKey, -1)>10){
				downloadButton.setVisibility(View.VISIBLE);			
				emailButton.setVisibility(View.VISIBLE);
			}
			
			// append the answered question to this game's questions file
			final String fileText = ((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().serialize();
			new Thread(new Runnable(){
				public void run(){

	    	        try {
						Thread.sleep(50);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
	    	 		String filename = "gameQuestions"+((MyApp )getApplication()).prefs.getInt("gamesPlayed", 0);
	    	 		StorageHelper.writeInternalTextBuffered(context, filename, fileText + ":-:-:");
	    	        
				}
			}).start();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // Reloads the layout for the new configuration; setupViews then rebinds every view field,
	    // picks the ad holder again and redraws.
	    super.onConfigurationChanged(newConfig);
	    setContentView(R.layout.image_view);
	    setupViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    
		super.onCreate(savedInstanceState);
		// Read once: setupViews runs again on rotation and resume, when only these fields hold the
		// answers given since the last pause.
		totalAnswered = ((MyApp )getApplication()).prefs.getInt("totalQuestionsAnswered", 0);
		totalCorrect = ((MyApp )getApplication()).prefs.getInt("totalQuestionsCorrect", 0);
		// The hideStatusBar setting chooses full screen or forces the status bar to stay visible.
		if(((MyApp )getApplication()).prefs.getBoolean("hideStatusBar", false)){
			getWindow().addFlags(  
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		// Android requires requestFeature before setContentView, which is why the layout is set
		// last.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.image_view);

    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back asks for confirmation instead of leaving; the dialog reports to the handler
			// under the endgame tag, and returning true consumes the key.
			AppHelper.showYesNoDialog(getResources().getString(R.string.popupConfirmEndGameEarly),this,handler,"endgame");
			ret = true;
		}
		else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public boolean onLongClick(View view) {
		
		// Long-pressing the picture of an answered question opens RateImage for its image.
		if(view == imageView){
			if(((MyApp )getApplication()).getTracker().getGame().getCurrentQuestion().isAnswered()){
				Intent intent = new Intent();
				intent.setClass(this, RateImage.class);
				intent.putExtra("passedFileName", ((MyApp )getApplication())
						.getTracker().getGame().getCurrentQuestion().getImageName());
				intent.putExtra("calledFrom", "game");
				startActivity(intent);
				return true;
			}
		}
		else if(view == counterView){ // dev for automated play
			// Long-pressing the counter on a test device starts automated play.
			if(((MyApp )getApplication()).prefs.getBoolean("isTestDevice", false)
					|| Analytics.getAndroidId(this).contains("7937-2eb2-0033")){

				final int questionCount = ((MyApp )getApplication()).getTracker().getGame().getRequiredCorrect();
				new Thread(new Runnable(){
					public void run(){
						questionStartTime = System.currentTimeMillis();
						// For each required question it waits, polling every 101 to 200 ms, until
						// nextQuestion sets answered, clears the flag, taps a random option and 2
						// ms later the picture, which calls nextQuestion again.
						for(int i=0; i<questionCount; i++){
							while(!answered){
								long maybeRandomDur = 100 + (int )(100 * Math.random()) + 1;
								try {
									Thread.sleep(maybeRandomDur);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							answered = false;
							
							Message msg = handler.obtainMessage();
					    	msg.obj = "clickRandomChoice";
					    	handler.sendMessage(msg);
					    	try {
								Thread.sleep(2);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					    	msg = handler.obtainMessage();
					    	msg.obj = "clickAdvance";
					    	handler.sendMessage(msg);
						}
					}
				}).start();
			}
		}
		
		// Returns false unless RateImage was opened.
		return false;
	}
	
	@Override
	protected void onPause() {
		// Saves recents and game state, writes the lifetime counters on a worker thread and
		// detaches the ads, which setupViews rebuilds on resume.
		super.onPause();
		
		((MyApp )getApplication()).getTracker().getRecents().save();
		
		((MyApp )getApplication()).getTracker().getGame().saveStateAsync();
		
		new Thread(new Runnable(){
			public void run(){
				PrefsStore.PrefsEditor editor = ((MyApp )getApplication()).prefs.edit();
				editor.putInt("totalQuestionsCorrect", totalCorrect);
				editor.putInt("totalQuestionsAnswered", totalAnswered);
				editor.commit();
			}
		}).start();
		
		((MyApp )getApplication()).recordActivityPause(this);
		
		if(adContainer!=null){
			adContainer.removeAllViews();
		}
		
		if(adView!=null){
			adView.removeAllViews();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume rebuilds the views and ads, and starts the game if it was just enabled.
		setupViews();
		((MyApp )getApplication()).resumeSession();
		
		AppHelper.showMessageIfVerbose("15", activity, ((MyApp )getApplication()), 
				"showImage onResume()");
	}
	
}
