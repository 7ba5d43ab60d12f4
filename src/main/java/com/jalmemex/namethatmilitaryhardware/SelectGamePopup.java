/*
 * Inflates a popup where the player picks a difficulty and a game length, then launches ShowImage.
 * The seek bar saves difficulty to prefs, and each length button checks that enough matching
 * images exist before setting up the game. A change to the numMatchingImagesOnDevice pref, heard
 * through the prefs listener, is posted as an "updateButtons" message that strikes through lengths
 * that cannot be played. messageHandler also takes prefixed string commands that set status,
 * progress and summary texts.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Set;
import java.util.TreeSet;

// popup with the game length and difficulty select
public final class SelectGamePopup extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, PrefsStore.OnKeyChangedListener {	
	private SeekBar diffSeekBar;
	private TextView diffText;
	
	private boolean gameStarting = false;
	private boolean started = false;
	private int gameLength = 5;
	/**
	 * Starts from updateMatchingImageCount and is replaced by the numMatchingImagesOnDevice pref,
	 * default 0, on each "updateButtons" message.
	 */
	int numMatchingImages = 0;
	private Set includeSet = new TreeSet();
	private Set excludeSet = new TreeSet();
	
	private MyApp app;
	private LinearLayout lengthLayout1;
	private LinearLayout lengthLayout2;
	private TextView diffShowText;
	private TextView gameLengthText;
	private Button categoriesButton;
	private Button button10;
	private Button button20;
	private Button button30;
	private Button button40;
	private Button button50; 
	private TextView includesText;
	private int textSize;
	private TextView excludesText;
	private TextView statusText;
	private ProgressBar progressBar;
	private Button startButton;

	public SelectGamePopup(final Context context, MyApp app) {
		super(context);
		this.app = app;
		// Registers this view so onKeyChanged hears pref changes.
		app.prefs.addListener(this);
		this.numMatchingImages = app.getTracker().getProgress().updateMatchingImageCount();
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.popup_select_game, this);
		// Base text size from the "mts" pref; button10 is drawn two units larger.
		textSize = app.prefs.getInt("mts", 1);
		TextView tv;
		lengthLayout1 = (LinearLayout) findViewById(R.id.popupSelectGameLenLL1);
		lengthLayout2 = (LinearLayout) findViewById(R.id.popupSelectGameLenLL2);
		tv = (TextView) findViewById(R.id.popupSelectGameLenText);
		tv.setTextSize(textSize);

		tv = (TextView) findViewById(R.id.popupSelectGameLenDiffText1);
		tv.setTextSize(textSize);
		tv.setText(context.getResources().getString(R.string.difficulty));			
		this.diffText = (TextView) findViewById(R.id.popupSelectGameLenDiffText2);
		diffText.setTextSize(textSize);
		// Same "difficulty" key and default 50 as the seek bar below, so label and bar start in
		// agreement.
		diffText.setText(app.prefs.getInt("difficulty", 50) + "%");
		
		SeekBar seekBar = (SeekBar) findViewById(R.id.diffSeekBar);
		diffSeekBar = seekBar;
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setProgress(app.prefs.getInt("difficulty", 50));

		button10 = (Button) findViewById(R.id.popupSelectGameLenButton10);
		button10.setOnClickListener(this);
		button10.setTextSize(textSize + 2);
		
		button20 = (Button) findViewById(R.id.popupSelectGameLenButton20);
		button20.setOnClickListener(this);
		button20.setTextSize(textSize);
		
		button30 = (Button) findViewById(R.id.popupSelectGameLenButton30);
		button30.setOnClickListener(this);
		button30.setTextSize(textSize);

		button40 = (Button) findViewById(R.id.popupSelectGameLenButton40);
		button40.setOnClickListener(this);
		button40.setTextSize(textSize);
		
		button50 = (Button) findViewById(R.id.popupSelectGameLenButton50);
		button50.setOnClickListener(this);
		button50.setTextSize(textSize);

		categoriesButton = (Button) findViewById(R.id.popupSelectGameCategoriesButton);
		categoriesButton.setOnClickListener(this);
		categoriesButton.setText(context.getResources().getString(R.string.categories));			
		categoriesButton.setTextSize(textSize);
		
		Set visible = GameSettings.getVisibleCategories();
		if(visible.size() <= 0) {
			// no visible categories: hide the button
			categoriesButton.setVisibility(View.GONE);
		}

		tv = (TextView) findViewById(R.id.popupSelectGameLenText); 
		tv.setText(context.getResources().getString(R.string.gameLength));
		
		gameLengthText = (TextView) findViewById(R.id.popupSelectGameLenChallShowLenOfGame);

		diffShowText = (TextView) findViewById(R.id.popupSelectGameLenChallShowDiff);
		
		includesText = (TextView) findViewById(R.id.popupSelectGameLenChallShowIncludes);
		excludesText = (TextView) findViewById(R.id.popupSelectGameLenChallShowExcludes);
		
		statusText = (TextView) findViewById(R.id.popupSelectGameLenChallStatus);

		progressBar = (ProgressBar) findViewById(R.id.popupSelectGameLenChallProgressBar);
		progressBar.setMax(100);

		startButton = (Button) findViewById(R.id.popupSelectGameLenChallStart);
		startButton.setOnClickListener(this);
		// The start button's size comes from the separate "lts" pref, default 5.
		startButton.setTextSize(app.prefs.getInt("lts", 5));

		// Only the first length row stays visible.
		lengthLayout2.setVisibility(View.GONE);
		// messageHandler is a field initializer, so it already exists here; posting runs the first
		// button update after the constructor returns, on the thread that built the view.
		Message m = messageHandler.obtainMessage();
		m.obj = "updateButtons";
		messageHandler.sendMessage(m);
	}
	
	@Override
	public void onKeyChanged(String key) {
		// Only the matching-image count triggers a refresh; other keys are ignored.
		if(key.equals("numMatchingImagesOnDevice")) {
			Message m = messageHandler.obtainMessage();
			m.obj = "updateButtons";
			messageHandler.sendMessage(m);
		}
	}	

	@Override
	public void onClick(final View v) {
		// getContext() must be a Menu for this cast to succeed.
		if(v == categoriesButton) {
			((Menu)getContext()).showStatsPopup();
		} else if(v == button10 ||
				  v == button20 ||
				  v == button30 || 
				  v == button40 ||
				  v == button50) {
			final Context context = getContext();
			Intent i = new Intent();
			i.setClass(context, ShowImage.class);

			if(v == button10) {
				gameLength = 10;
			} else if(v == button20) {
				gameLength = 20;
			} else if(v == button30) {
				gameLength = 30;
			} else if(v == button40) {
				gameLength = 40;
			} else if(v == button50) {
				gameLength = 50;
				// With isSpecialBuild set, the 50 button asks for 500 correct answers.
				if(app.isSpecialBuild) gameLength = 500;
			}
			// Example: with 27 matching images, 10 and 20 start a game while 30 shows this error.
			if(numMatchingImages < gameLength) {
				String msg = "Sorry. You cannot start a game of " + gameLength + " because there are only " +
							 numMatchingImages + " matching images on the device.  Please select a different combination of categories or " +
							 "choose a shorter game length.";
				int total = app.getTracker().getDatabase().totalCount();
				int keyCount = app.getTracker().getDatabase().keyCount();
				// Example: total 30 over keyCount 100 gives 0.3, so the note says 30%. With
				// keyCount 0, float division gives Infinity or NaN, both fail the < 0.5 test, and
				// no note is added.
				float ratio = ((float) total / keyCount);
				if(ratio < 0.5f) {
					int pct = (int) (ratio * 100f);
					msg += " Note that you currently only have " + pct + "% of images available for the game.  " +
							"More are downloaded while you play.  Please see Menu -> Settings for more details.";
				}
				AppHelper.showAlertDialog(null, "Error", msg, this.getContext());
			} else if(! gameStarting) {
				gameStarting = true;
				// The game is given its length and told to await questions before this activity
				// finishes and ShowImage starts.
				app.getTracker().getGame().setRequiredCorrect(gameLength);
				app.getTracker().getGame().awaitQuestions();

				String msg = "starting a game of length " + gameLength;
				AppHelper.showMessageIfVerbose("15", getContext(), app, msg);			
				((Activity)(getContext())).finish();
				getContext().startActivity(i);
			}
		} else if(v == startButton) {
			Intent i = new Intent();
			i.setClass(getContext(), ShowImage.class);
			((Activity)(getContext())).finish();
			getContext().startActivity(i);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
		// The commit runs on a new thread so the disk write stays off the calling thread, while
		// the label updates at once.
		if(seekBar == diffSeekBar) {
				new Thread(new Runnable() {
					public void run() {
						app.prefs.edit().putInt("difficulty", progress).commit();
					}
				}).start();
				diffText.setText(progress + "%");
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Built on the thread constructing the popup, so handleMessage runs there; msg.obj must be a
	 * String, and a message matching no command does nothing.
	 */
	Handler messageHandler = new Handler() {
	   public void handleMessage(Message msg) {
		 String content = (String) msg.obj;
		 if(content.startsWith("setStatusText:")) {
			 // replace removes every occurrence of the prefix, not only the leading one.
			 String newText = content.replace("setStatusText:", "");
			 statusText.setText(newText);
		 } else if(content.startsWith("setProgress")) {
			 // arg1 carries the percentage; the bar's max is 100.
			 int progress = msg.arg1;
			 progressBar.setProgress(progress);
		 } else if(content.startsWith("setLengthText:")) {
			 String text = content.replace("setLengthText:", "");
			 gameLengthText.setText(text);			 
		 } else if(content.startsWith("setDiffText:")) {
			 String text = content.replace("setDiffText:", "");
			 diffShowText.setText(text);
		 } else if(content.startsWith("setIncludesText:")) {
			 String text = content.replace("setIncludesText:", "");
			 includesText.setText(text);
		 } else if(content.startsWith("setExcludesText:")) {
			 String text = content.replace("setExcludesText:", "");
			 excludesText.setText(text);
		 } else if(content.startsWith("showStartButton")) {
			 startButton.setVisibility(View.VISIBLE);
		 } else if(!content.startsWith("startDownload") && content.equals("updateButtons")) {
			 // Each button is struck through when fewer images match than its length and cleared
			 // otherwise; & ~flag and | flag leave other paint flags as they are. Example: 25
			 // images leaves 10 and 20 plain and strikes 30, 40 and 50.
			 numMatchingImages = app.prefs.getInt("numMatchingImagesOnDevice", 0);
			 if(numMatchingImages >= 10) {
				 button10.setPaintFlags(button10.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			 } else button10.setPaintFlags(button10.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			 if(numMatchingImages >= 20) {
				 button20.setPaintFlags(button20.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			 } else button20.setPaintFlags(button20.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			 if(numMatchingImages >= 30) {
				 button30.setPaintFlags(button30.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			 } else button30.setPaintFlags(button30.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			 if(numMatchingImages >= 40) {
				 button40.setPaintFlags(button40.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			 } else button40.setPaintFlags(button40.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			 if(numMatchingImages >= 50) {
				 button50.setPaintFlags(button50.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			 } else button50.setPaintFlags(button50.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		 }
	   }
	};
}
