/*
 * Activity screen for managing stored images and download settings: it shows free space and image
 * counts, starts or stops image downloads, toggles Wi-Fi, mobile and status-bar preferences, picks
 * a language and a download thread count, and moves or deletes stored images. A StatsUpdater
 * thread repeatedly samples storage and database counts into fields and posts the string "update"
 * to messageHandler, which then redraws them through updateStats on the UI thread. Worker threads
 * started from onClick report back through the same handler, using string messages told apart by
 * their prefix. Most action controls are gated: they show a "read info first" dialog until the
 * paired info button has been tapped, which commits a hasRead... preference. initViews rebinds all
 * views and is run from onResume and onConfigurationChanged.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One listener serves almost every control; onClick tells them apart by comparing the clicked view
 * with the references stored in the fields below. The two custom-folder buttons get their own
 * anonymous listeners instead.
 */
public class DataMan extends Activity implements View.OnClickListener{

	
	
	/**
	 * These fields are reassigned each time initViews runs after the layout is inflated, so the
	 * identity checks in onClick always compare against the views currently on screen.
	 */
	private Button moveFromSdButton, deleteSdButton, deleteInternalButton,
			specifyFolderButton, moveToSdButton;

	private ImageButton moveFromSdInfoButton, deleteSdInfoButton,
			deleteInternalInfoButton, specifyFolderInfoButton,
			moveToSdInfoButton;

	private StatsUpdater statsUpdater;
	/**
	 * Written by the StatsUpdater thread and read by updateStats on the UI thread. A new sample is
	 * drawn only when the next "update" message is handled.
	 */
	private float internalFreeMb, externalFreeMb;
	/**
	 * Filled from the tracker database: unseenCount goes into internalImageCount, markedCount into
	 * externalImageCount, totalCount into deviceImageTotal and keyCount into serverImageTotal.
	 */
	private int internalImageCount, externalImageCount, deviceImageTotal,
			serverImageTotal;

	
	
	private TextView freeSpaceInternalText, freeSpaceExternalText,
			permImagesText, internalImagesText, externalImagesText,
			deviceImagesText, serverImagesText;

	/**
	 * Lets the anonymous listeners and runnables pass the activity where a bare this would refer
	 * to the inner object.
	 */
	private Activity thisAct = this;
	private Button changeLanguageButton;
	private TextView languageText;
	private ImageButton languageInfoButton;
	private Button startDownloadButton;
	private Button stopDownloadButton;
	private ImageButton downloadInfoButton;
	private CheckBox wifiCheckBox;
	private ImageButton wifiInfoButton;
	private CheckBox mobileCheckBox;
	private ImageButton mobileInfoButton;
	private CheckBox hideStatusBarCheckBox;
	private ImageButton hideStatusBarInfoButton;
	private Button changeThreadsButton;
	private TextView threadsText;
	private ImageButton threadsInfoButton;
	/**
	 * Rebuilt every time the download-size dialog opens, in the same order as the local added
	 * list, so a dialog item index picks the matching count.
	 */
	private CharSequence[] sizeLabels;
	private volatile DownloadManager dm;
	/**
	 * Parallel arrays filled in the same order, so index i of languageCodes is the code for the
	 * name at index i of languageNames.
	 */
	private CharSequence[] languageCodes, languageNames;
	/**
	 * Loaded in onCreate and shown by every gated control when its info button has not yet been
	 * read.
	 */
	private String infoFirstMessage;
	
	/**
	 * Download batches larger than this are labelled as full-version only in one market mode, and
	 * are refused whenever the paid-version preference is false.
	 */
	private int paidLimit = 100; //images
	
	/**
	 * Created on the thread that builds the activity, so handleMessage runs on the UI thread;
	 * background threads must route every UI change through it. Each message must carry a String
	 * in obj: a null obj makes the first string call throw.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message message) {
			String m = (String) message.obj;
			if (m.equalsIgnoreCase("update")) {
				updateStats();
			} else if (m.startsWith("noImages")) {
				AppHelper.showCenteredToast(getBaseContext(),
						"No images to download");
			} else if (m.startsWith("showToast::")) {
				// String.replace removes every occurrence of the prefix, not only the leading one,
				// so the prefix must not appear inside the toast text.
				String toast = m.replace("showToast::", "");
				AppHelper.showCenteredToast(getBaseContext(), toast);
			} else if (m.startsWith("showNotification:")) {
				final String notification = m.replace("showNotification:", "");
				// The dialog is queued on the root view rather than shown at once, so it opens on
				// a later pass of the UI loop.
				findViewById(R.id.dataManParent).post(new Runnable() {
					@Override
					public void run() {
						AppHelper.showAlertDialog(null, "", notification,
								thisAct);
					}
				});
			} else if (m.startsWith("showLowSpace")) {
				AppHelper.showLowDiskSpaceWarning(thisAct);
			}
		}
	};

	/**
	 * Runs only for configuration changes that the activity handles itself. It inflates the layout
	 * again and rebinds every field to the new views; the running stats thread keeps posting
	 * updates, which then land on the new views.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_man);
		initViews();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before the content view is set, hence
		// this order.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.data_man);
			// The fullscreen flag is read only when the activity is created. Toggling the checkbox
			// later commits the preference but leaves the current window unchanged.
			if (((MyApp) getApplication()).prefs.getBoolean("hideStatusBar",
					false)) {
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		infoFirstMessage = getResources().getString(
				R.string.settingsPleaseReadInfoFirst);

		// Starts the first polling thread; onResume stops it again and starts a fresh
		// StatsUpdater.
		statsUpdater = new StatsUpdater(messageHandler);
		(new Thread(statsUpdater)).start();
	}

	/**
	 * Polling loop that samples storage and database counts into the activity fields. stop() sets
	 * a volatile flag that the loop checks once per pass, so the thread ends within one sleep
	 * period, and a stopped instance is never restarted.
	 */
	final class StatsUpdater implements Runnable {
		private volatile boolean stopRequested = false;
		Handler handler;

		public StatsUpdater(Handler handler) {
			this.handler = handler;
		}

		public final void stop() {
			stopRequested = true;
		}

		/**
		 * Each pass reads free space and four database counts, posts "update", then sleeps 379 ms.
		 * An interrupt is only logged and the loop carries on, so stop() is the only way to end
		 * it.
		 */
		public synchronized final void run() {
			while (!stopRequested) {
				internalFreeMb = StorageHelper.getInternalAvailableMb();
				externalFreeMb = StorageHelper.getExternalAvailableMb();
				internalImageCount = ((MyApp) getApplication()).getTracker().getDatabase().unseenCount();
				externalImageCount = ((MyApp) getApplication()).getTracker().getDatabase().markedCount();
				deviceImageTotal = ((MyApp) getApplication()).getTracker().getDatabase().totalCount();
				serverImageTotal = ((MyApp) getApplication()).getTracker().getDatabase().keyCount();

				// send a message so we don't update the UI from another thread
				Message m = handler.obtainMessage();
				m.obj = "update";
				handler.sendMessage(m);

				try {
					Thread.sleep(379);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Binds every view, sets labels and text sizes, restores checkbox states from preferences and
	 * hides sections that do not apply, then draws the stats once and may show the no-SD-card
	 * popup. Because it runs on every resume, anything it writes to preferences must tolerate
	 * repeats.
	 */
	private void initViews() {

		StorageHelper.updateStorageSettings(((MyApp) getApplication()).prefs);
		// The stored "sts" value minus one becomes the text size in scaled pixels: the default 5
		// gives 4, and a stored 12 gives 11.
		float statsTextSize = ((MyApp) getApplication()).prefs.getInt("sts", 5) - 1;

		// TextViews:
		freeSpaceInternalText = (TextView) findViewById(R.id.dataManTextViewFreeSpaceInternal);
		freeSpaceExternalText = (TextView) findViewById(R.id.dataManTextViewFreeSpaceExternal);
		freeSpaceInternalText.setTextSize(statsTextSize);
		freeSpaceExternalText.setTextSize(statsTextSize);
		internalImagesText = (TextView) findViewById(R.id.dataManTextViewImagesInternal);
		externalImagesText = (TextView) findViewById(R.id.dataManTextViewImagesExternal);
		internalImagesText.setTextSize(statsTextSize);
		externalImagesText.setTextSize(statsTextSize);
		deviceImagesText = (TextView) findViewById(R.id.dataManTotalImagesOnDevice);
		serverImagesText = (TextView) findViewById(R.id.dataManTotalImagesOnServer);
		deviceImagesText.setTextSize(statsTextSize);
		serverImagesText.setTextSize(statsTextSize);

		// Language:
		((TextView) findViewById(R.id.dataManChangeLanguageTitle)).setText(getResources().getString(R.string.language));
		languageText = (TextView) findViewById(R.id.dataManLanguageText);
		changeLanguageButton = (Button) findViewById(R.id.dataManChangeLanguageButton);
		changeLanguageButton.setOnClickListener(this);
		changeLanguageButton.setText(getResources().getString(
				R.string.change));
		String lang = ((MyApp) getApplication()).prefs.getString("language", "");
		// If the stored code is not a key of the names map, get returns null and the label stays
		// empty.
		String languageName = (String) AppHelper.getLanguageNames().get(lang);
		languageText.setText(languageName);
		languageInfoButton = (ImageButton) findViewById(R.id.dataManLanguageInfoButton);
		languageInfoButton.setOnClickListener(this);

		
		// Hide language selection controls if only 1 language is availabe:
		if(((MyApp)getApplication()).languages.size() < 2){
			findViewById(R.id.dataManLangLL).setVisibility(View.GONE);
			findViewById(R.id.dataManChangeLanguageTitle).setVisibility(View.GONE);
			findViewById(R.id.dataMan3423).setVisibility(View.GONE);
		}
		
		
		
		//Download Images:
		((TextView)findViewById(R.id.dataManDownloadTitle)).setText(getResources().getString(R.string.downloadImages));
		startDownloadButton = (Button) findViewById(R.id.dataManStartDownload);
		startDownloadButton.setOnClickListener(this);
		startDownloadButton.setText(getResources().getString(
				R.string.start));
		stopDownloadButton = (Button) findViewById(R.id.dataManStopDownload);
		stopDownloadButton.setOnClickListener(this);
		stopDownloadButton.setText(getResources().getString(
				R.string.stop));
		downloadInfoButton = (ImageButton) findViewById(R.id.dataManDownloadInfoButton);
		downloadInfoButton.setOnClickListener(this);
		wifiCheckBox = (CheckBox) findViewById(R.id.dataManCheckBoxEnableDownloadImagesWifi);
		wifiCheckBox.setOnClickListener(this);
		wifiCheckBox.setTextColor(Color.WHITE);
		wifiCheckBox
				.setText(getResources().getString(
						R.string.enableImageDownloadsOnWifi));
		// The preference defaults to true, so a user who never touched it sees the box checked.
		// Only the checked case is applied here.
		if (((MyApp) getApplication()).prefs.getBoolean(
				"downloadImagesEnabledWifi", true)) {
			wifiCheckBox.setChecked(true);
		}
		wifiInfoButton = (ImageButton) findViewById(R.id.dataManEnableDownloadImagesInfoWifi);
		wifiInfoButton.setOnClickListener(this);

		mobileCheckBox = (CheckBox) findViewById(R.id.dataManCheckBoxEnableDownloadImagesMobile);
		mobileCheckBox.setOnClickListener(this);
		mobileCheckBox.setTextColor(Color.WHITE);
		mobileCheckBox.setText(getResources().getString(
				R.string.enableImageDownloadsOnMobile));
		if (((MyApp) getApplication()).prefs.getBoolean(
				"downloadImagesEnabledMobile", true)) {
			mobileCheckBox.setChecked(true);
		}
		mobileInfoButton = (ImageButton) findViewById(R.id.dataManEnableDownloadImagesInfoMobile);
		mobileInfoButton.setOnClickListener(this);

		// Loops over every network type the connectivity service reports; a single entry whose
		// type name is "MOBILE", in any case, counts as phone capability.
		boolean deviceHasPhoneCap = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networks = connectivityManager.getAllNetworkInfo();
		for (NetworkInfo network : networks) {
			if (network.getTypeName().equalsIgnoreCase("MOBILE")) {
				deviceHasPhoneCap = true;
			}
		}
		hideStatusBarCheckBox = (CheckBox)findViewById(R.id.dataManCheckBoxHideStatusBar);
		hideStatusBarCheckBox.setOnClickListener(this);
		hideStatusBarCheckBox.setTextColor(Color.WHITE);
		hideStatusBarCheckBox.setText(getResources().getString(R.string.hideStatusBar));
		if (((MyApp) getApplication()).prefs.getBoolean(
				"hideStatusBar", false)) {
			hideStatusBarCheckBox.setChecked(true);
		}
		hideStatusBarInfoButton = (ImageButton) findViewById(R.id.dataManHideStatusBarInfo);
		hideStatusBarInfoButton.setOnClickListener(this);

		// If device has no Mobile capability or if nook market then
		// remove mobile download option:
		if (!deviceHasPhoneCap || ((MyApp) getApplication()).marketMode.equals("nook")) {
			mobileInfoButton.setVisibility(View.GONE);
			mobileCheckBox.setVisibility(View.GONE);
			findViewById(R.id.dataMan3424).setVisibility(View.GONE);
		}

		// Change Download Threads:
		((TextView)findViewById(R.id.dataManChangeThreadsTitle)).setText(getResources().getString(R.string.downloadThreads));
		changeThreadsButton = (Button) findViewById(R.id.dataManChangeThreadsButton);
		changeThreadsButton.setOnClickListener(this);
		changeThreadsButton.setText(getResources().getString(R.string.change));
		threadsText = (TextView) findViewById(R.id.dataManThreadsText);
		// Shows the stored thread count, or 2 when none has been saved.
		threadsText.setText(String.valueOf(((MyApp) getApplication()).prefs.getInt("numThreads", 2)));
		threadsInfoButton = (ImageButton) findViewById(R.id.dataManThreadsInfoButton);
		threadsInfoButton.setOnClickListener(this);

		// Buttons:
		moveToSdButton = (Button) findViewById(R.id.buttonDataManMoveFromInternalToExternal);
		moveToSdButton.setOnClickListener(this);
		moveToSdButton.setText(getResources().getString(
				R.string.settingsButtonMoveToSD));
		moveToSdInfoButton = (ImageButton) findViewById(R.id.dataManMoveFromInternalToExternalInfoButton);
		moveToSdInfoButton.setOnClickListener(this);

		moveFromSdButton = (Button) findViewById(R.id.buttonDataManMoveFromExternalToInternal);
		moveFromSdButton.setOnClickListener(this);
		moveFromSdButton.setText(getResources().getString(
				R.string.settingsButtonMoveFromSD));
		moveFromSdInfoButton = (ImageButton) findViewById(R.id.dataManMoveFromExternalToInternalInfoButton);
		moveFromSdInfoButton.setOnClickListener(this);

		deleteSdButton = (Button) findViewById(R.id.dataManDeleteExternalFiles);
		deleteSdButton.setOnClickListener(this);
		deleteSdButton.setText(getResources().getString(
				R.string.settingsButtonDeleteSD));
		deleteSdInfoButton = (ImageButton) findViewById(R.id.dataManDeleteSDCardInfoButton);
		deleteSdInfoButton.setOnClickListener(this);

		deleteInternalButton = (Button) findViewById(R.id.dataManDeleteInternalFiles);
		deleteInternalButton.setOnClickListener(this);
		deleteInternalButton.setText(getResources().getString(
				R.string.settingsButtonDeleteInternal));
		deleteInternalInfoButton = (ImageButton) findViewById(R.id.dataManDeleteInternalInfoButton);
		deleteInternalInfoButton.setOnClickListener(this);

		// Allow user to specify custom folder:
		specifyFolderButton = (Button) findViewById(R.id.dataManSpecifyCustomExternalFolder);
		// Gated like the other actions. Once its info has been read, the handler only logs the
		// internal and external cache directories and, on API 19 and above, the external files
		// directories; it changes no settings.
		specifyFolderButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {
				boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean("hasReadSpecifyCustomFolderInfo", false);
				if(!hasReadInfo) {
					AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
				} else {
					Log.v("wtf", "thisAct.getExternalCacheDir();" + thisAct.getExternalCacheDir());
					Log.v("wtf", "thisAct.getCacheDir();" + thisAct.getCacheDir());
					File[] cacheDirs = thisAct.getExternalCacheDirs();
					for(int z = 0; z < cacheDirs.length; z++) {
						Log.v("wtf", "dirs1["+z+"]:"+cacheDirs[z]);
					}
					Log.v("wtf", "thisAct.getExternalCacheDir();" + thisAct.getExternalCacheDirs());
					
					if (AppHelper.getSdkVersion() >= 19) {
						File[] f = thisAct.getExternalFilesDirs(null);
						for(int i = 0; i < f.length; i++) {
							Log.v("wtf", "f:" + f[i]);
						}
					}else {
						Log.v("wtf", "api level < 19");
					}
				}

			}
		});
		specifyFolderButton
				.setText(R.string.button_specify_custom_external_folder);
		specifyFolderInfoButton = (ImageButton) findViewById(R.id.dataManSpecifyCustomExternalFolderInfoButton);
		specifyFolderInfoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppHelper.showAlertDialog(null, "",
						getResources().getString(R.string.infoSpecifyCustomFolder), thisAct);
				((MyApp) getApplication()).prefs.edit()
						.putBoolean("hasReadSpecifyCustomFolderInfo", true).commit();
			}
		});
		// Below API 15 the custom-folder row is hidden whatever the random check below decides.
		if(AppHelper.getSdkVersion() < 15) {
			findViewById(R.id.dataManSpecifyCustomExternalFolderLL).setVisibility(View.GONE);
		}
		
		// remove specify custom directory option almost always:
		if(Math.random() < 0.99999) {
			findViewById(R.id.dataManSpecifyCustomExternalFolderLL).setVisibility(View.GONE);
		}
		

		permImagesText = (TextView) findViewById(R.id.dataManTextViewPermImages);
		permImagesText.setTextSize(statsTextSize);

		updateStats();

		// The no-SD-card popup is throttled by the "qewq2" counter: at 0 it is always a candidate,
		// at 1 or 2 it is one with a 25% chance, and from 3 on never. A candidate is shown only if
		// more than 60000 ms have passed since the last display, and the counter grows only when
		// the popup actually appears.
		if (!((MyApp) getApplication()).prefs.getBoolean(AppHelper.sdCardWriteableKey,
				false)) {
			// show message about no SD card found - occasionally:
			int timesShown = ((MyApp) getApplication()).prefs.getInt("qewq2", 0);
			boolean toShow = false;
			if (timesShown == 0) {
				toShow = true;
			} else if (timesShown < 3) {
				if (Math.random() < 0.25) {
					toShow = true;
				}
			}
			if (toShow) {
				// Example: with a last display at time T, the popup can appear again only once the
				// current time passes T + 60000 ms.
				if (((MyApp) getApplication()).prefs.getLong("timeLastShownStoragePopup") + 60000 < System.currentTimeMillis()) {
					// The time and the counter are committed before the dialog is queued, so a
					// resume that follows at once sees the new values.
					PrefsStore.PrefsEditor e = ((MyApp) getApplication()).prefs.edit();
					e.putLong("timeLastShownStoragePopup", System.currentTimeMillis());
					e.putInt("qewq2", timesShown + 1);
					e.commit();
					findViewById(R.id.dataManParent).post(new Runnable() {
						@Override
						public void run() {
							AppHelper.showAlertDialog(
									null,
									"",
									getResources().getString(
											R.string.settingsNoSDCardPopup),
									thisAct);
						}
					});
				}
			}
		}
	}

	/**
	 * Must run on the UI thread. Free space uses the default-locale NumberFormat with at most two
	 * fraction digits: in an English locale 1234.5678 becomes "1,234.57". Most counts come from
	 * the sampled fields, but the permanent-image count calls baseCount directly each time this
	 * runs.
	 */
	private void updateStats() {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		String megaBytesText = getResources().getString(R.string.megaByte);

		freeSpaceInternalText
				.setText(getResources().getString(R.string.settings1)
						+ " "
						+ nf.format(internalFreeMb)
						+ " "
						+ megaBytesText);

		internalImagesText.setText(getResources().getString(R.string.settings4) + " "
				+ internalImageCount);
		externalImagesText.setText(getResources().getString(R.string.settings5) + " " + externalImageCount);
		permImagesText.setText(getResources().getString(R.string.settings3) + " "
				+ ((MyApp) getApplication()).getTracker().getDatabase().baseCount());
		deviceImagesText.setText(getResources().getString(R.string.settings6) + " "
				+ deviceImageTotal);
		serverImagesText.setText(getResources().getString(R.string.settings7) + " "
				+ serverImageTotal);

		// The external free-space text and the three SD-card action rows depend on the
		// SD-writeable preference; they are redrawn on every update, so a change in that
		// preference shows within one polling period.
		if (((MyApp) getApplication()).prefs.getBoolean(AppHelper.sdCardWriteableKey,
				false) == true) {
			freeSpaceExternalText.setText(getResources().getString(R.string.settings2)
					+ " "
					+ nf.format(externalFreeMb)
					+ " "
					+ megaBytesText);
			findViewById(R.id.llDataManDeleteExternal)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.llDataManMoveFromExternalToInternal)
					.setVisibility(View.VISIBLE);
			findViewById(R.id.llDataManMoveFromInternalToExternal)
					.setVisibility(View.VISIBLE);
		} else {
			freeSpaceExternalText
					.setText(getResources().getString(R.string.settings2) + " --");
			findViewById(R.id.llDataManDeleteExternal)
					.setVisibility(View.GONE);
			findViewById(R.id.llDataManMoveFromExternalToInternal)
					.setVisibility(View.GONE);
			findViewById(R.id.llDataManMoveFromInternalToExternal)
					.setVisibility(View.GONE);
		}
	}

	/**
	 * Used by the stop button and before each new download-size dialog opens.
	 */
	private void cancelDownload() {
		if (dm != null) {
			dm.shutdown();
		}
	}

	@Override
	public void onClick(View v) {

		if (v == startDownloadButton) {

			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadDownloadInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
				cancelDownload();

				// Remaining images are the server key count minus the device total. Example: 1200
				// on the server and 1150 on the device leaves 50.
				final int numLeftToDownload = ((MyApp) getApplication()).getTracker().getDatabase().keyCount()
						- ((MyApp) getApplication()).getTracker().getDatabase().totalCount();

				// show new dialog with options:
				final List<Integer> added = new ArrayList<Integer>();
				List<String> labels = new ArrayList<String>();

				// Each size is clamped to the remaining count and duplicates are skipped, so added
				// and labels grow in step. With 60 left the choices are 25, 50 and 60; with 0 left
				// there is a single entry, 0.
				int[] sizes = new int[] { 25, 50, 100, 250, 500, 1000, 1500,
						2500, 3000, 3500, 4000 };
				String requirePaidVersion = getResources().getString(
						R.string.inListFullVersionOnly);
				
				for (int i = 0; i < sizes.length; i++) {
					int val = Math.min(sizes[i], numLeftToDownload);
					if (!added.contains(val)) {
						added.add(val);
						
						// The suffix only labels the entry; whether the choice is refused is
						// decided later from the paid-version preference.
						if(val > paidLimit && ((MyApp)getApplication()).marketMode.equals("gplay")) {
							labels.add(String.valueOf(val) + "    " + requirePaidVersion);
						}else {
							labels.add(String.valueOf(val));
						}
					}
				}

				sizeLabels = new CharSequence[labels.size()];
				for (int i = 0; i < labels.size(); i++) {
					sizeLabels[i] = labels.get(i);
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(
						R.string.listHeaderDownloadImages));
				builder.setItems(sizeLabels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// The refusal checks the paid flag in every market mode, so an unpaid
						// choice above paidLimit is blocked even where no suffix was shown.
						final int n = added.get(item);
						if (((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false) == false && n > paidLimit) {
							AppHelper.showCenteredToast(thisAct, "paid version only");
						} else {

							(new Thread(new Runnable() {
								// Runs off the UI thread, so every user-visible result goes
								// through messageHandler. It selects images from the index
								// partition built from the game settings, then reports that none
								// are left, starts the download, or reports a single reason why it
								// cannot start.
								public void run() {

									// setup correct queryInfo objects:
									Set<String> includes = GameSettings.getIncludes();
									Set<String> excludes = GameSettings
											.getExcludes();

									// The first list of the pair is passed to selectImages as the
									// sampled queries and the second as the excluded sampled
									// queries, in that order.
									Pair queriesPair = ((MyApp) getApplication())
											.getTracker().getIndex()
											.partition(includes, excludes);
									List sampledQueries = (List) queriesPair.first;
									List exSampledQueries = (List) queriesPair.second;

									List images = ((MyApp) getApplication()).getTracker()
											.getProgress()
											.selectImages(sampledQueries,
													exSampledQueries, n);

									if (images.size() == 0) {
										// show popup message about 'no more images
										// to download'
										Message msg = messageHandler.obtainMessage();
										// The "showToast::" prefix makes the handler strip it and
										// show the rest as a centred toast.
										msg.obj = "showToast::"	+ getResources().getString(R.string.popupNoMoreImages);
										messageHandler.sendMessage(msg);
									} else {

										// send images to download:
										PrefsStore prefs = ((MyApp) getApplication()).prefs;

										// When downloads are not allowed, the checks below report
										// only one reason, in order: low storage, then Wi-Fi
										// disabled, then mobile disabled, then no network.
										// Roaming is silent.
										boolean canDownloadNow = AppHelper.canDownloadNow(prefs);
										if (canDownloadNow) {

											Message msg = messageHandler.obtainMessage();
											msg.obj = "showToast::"
													+ getResources()
															.getString(
																	R.string.popupDownloadStarting);
											messageHandler.sendMessage(msg);

											dm = new DownloadManager(thisAct, ((MyApp)getApplication()).prefs, images,
													messageHandler, "quiz", false, "dataMan", 0);
											dm.start();
										} else {
											// When nothing was stored, "none" is assumed, which
											// selects the no-network message if storage is
											// sufficient.
											String network = ((MyApp) getApplication()).prefs
													.getString("network", "none");
											
											boolean lowStorage = !StorageHelper.hasEnoughStorage(
													((MyApp) getApplication()).prefs);
											if (lowStorage) {
												Message msg = messageHandler.obtainMessage();
												msg.obj = "showLowSpace";
												messageHandler.sendMessage(msg);
											} else if (network.equals("wifi")
													&& !((MyApp) getApplication()).prefs
															.getBoolean("downloadImagesEnabledWifi",true)) {
												Message msg = messageHandler.obtainMessage();
												msg.obj = "showNotification:You have downloads disabled on WIFI";
												messageHandler.sendMessage(msg);
												
											} else if (network.equals("mobile")
													&& !((MyApp) getApplication()).prefs
															.getBoolean(
																	"downloadImagesEnabledMobile",true)) {
												Message msg = messageHandler.obtainMessage();
												msg.obj = "showNotification:You have downloads disabled on mobile";
												messageHandler.sendMessage(msg);
											} else if (network.equals("none")) {
												Message msg = messageHandler.obtainMessage();
												msg.obj = "showNotification:Cannot download because no network is active.";
												messageHandler.sendMessage(msg);
											}
										}
									}
								}
							})).start();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}

		} else if (v == stopDownloadButton) {
			cancelDownload();
		} else if (v == downloadInfoButton) {
			// Only the info dialog and the read flag have any effect here; tapping this button is
			// what unlocks the start button.
			int numLeftToDownload = ((MyApp) getApplication()).getTracker().getDatabase().keyCount() - ((MyApp) getApplication()).getTracker().getDatabase().totalCount();
			int n = Math.min(numLeftToDownload, paidLimit);
			
			AppHelper.showAlertDialog(null, "", 
					getResources().getString(R.string.infoDownloadImages),
					thisAct);
			((MyApp) getApplication()).prefs.edit().putBoolean("hasReadDownloadInfo", true).commit();

		} else if (v == deleteSdButton) {
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadDeleteExternalInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
				(new Thread(new Runnable() {
					// Eviction runs on its own thread. Unlike the move actions, it neither checks
					// nor sets the suppressed flag, and the stats thread picks up the new counts
					// on its next pass.
					public void run() {
						((MyApp) getApplication()).getTracker().getProgress().evictExternalImages();
					}
				})).start();
			}
		} else if (v == deleteSdInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(
					R.string.infoDeleteImages), thisAct);
			((MyApp) getApplication()).prefs.edit()
					.putBoolean("hasReadDeleteExternalInfo", true).commit();

		} else if (v == wifiCheckBox) {
			// A CheckBox flips its own checked state before onClick runs. While still gated, the
			// box is reset from the preference, which undoes the tap; once unlocked, the new state
			// is the inverse of the stored preference, so the preference remains the source of
			// truth.
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadEnableImageDownloadInfoWifi", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
				if (((MyApp) getApplication()).prefs.getBoolean(
						"downloadImagesEnabledWifi", true) == true) {
					wifiCheckBox.setChecked(true);
				} else {
					wifiCheckBox.setChecked(false);
				}
			} else {
				if (((MyApp) getApplication()).prefs.getBoolean(
						"downloadImagesEnabledWifi", true) == true) {
					wifiCheckBox.setChecked(false);
					((MyApp) getApplication()).prefs
							.edit()
							.putBoolean("downloadImagesEnabledWifi", false)
							.commit();
				} else {
					wifiCheckBox.setChecked(true);
					((MyApp) getApplication()).prefs
							.edit()
							.putBoolean("downloadImagesEnabledWifi", true)
							.commit();
				}
				// Reads the value back with a default of false right after the commit, so the
				// message shows the value just written.
				AppHelper.showMessageIfVerbose("11", thisAct, ((MyApp) getApplication()), "toggled wifi image downloads enabled to "	+ ((MyApp) getApplication()).prefs.getBoolean("downloadImagesEnabledWifi",	false));
			}

		} else if (v == wifiInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(
					R.string.infoImageDownloadsOnWifi), thisAct);
			((MyApp) getApplication()).prefs
					.edit()
					.putBoolean("hasReadEnableImageDownloadInfoWifi", true)
					.commit();

		} else if (v == mobileCheckBox) {
			// Same pattern as the Wi-Fi box: the preference decides the box state, and a gated tap
			// is undone.
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadEnableImageDownloadInfoMobile", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
				if (((MyApp) getApplication()).prefs.getBoolean(
						"downloadImagesEnabledMobile", true) == true) {
					mobileCheckBox.setChecked(true);
				} else {
					mobileCheckBox.setChecked(false);
				}
			} else {
				if (((MyApp) getApplication()).prefs.getBoolean(
						"downloadImagesEnabledMobile", true) == true) {
					mobileCheckBox.setChecked(false);
					((MyApp) getApplication()).prefs
							.edit()
							.putBoolean("downloadImagesEnabledMobile", false)
							.commit();
				} else {
					mobileCheckBox.setChecked(true);
					((MyApp) getApplication()).prefs
							.edit()
							.putBoolean("downloadImagesEnabledMobile", true)
							.commit();
				}
				AppHelper.showMessageIfVerbose("11", thisAct, ((MyApp) getApplication()), "toggled mobile image downloads enabled to "
						+ ((MyApp) getApplication()).prefs.getBoolean("downloadImagesEnabledMobile",	true));
			}
		}else if(v == hideStatusBarInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(
					R.string.infoHideStatusBar), thisAct);
			((MyApp) getApplication()).prefs
					.edit()
					.putBoolean("hasReadHideStatusBarInfo", true)
					.commit();
			
		}else if(v == hideStatusBarCheckBox) {
			// Same pattern again. A change here only takes effect at the next onCreate, where the
			// fullscreen flag is applied.
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadHideStatusBarInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
				if (((MyApp) getApplication()).prefs.getBoolean(
						"hideStatusBar", false) == true) {
					hideStatusBarCheckBox.setChecked(true);
				} else {
					hideStatusBarCheckBox.setChecked(false);
				}
			} else {
				if (((MyApp) getApplication()).prefs.getBoolean(
						"hideStatusBar", false) == true) {
					hideStatusBarCheckBox.setChecked(false);
					((MyApp) getApplication()).prefs
							.edit()
							.putBoolean("hideStatusBar", false)
							.commit();
				} else {
					hideStatusBarCheckBox.setChecked(true);
					((MyApp) getApplication()).prefs
							.edit()
							.putBoolean("hideStatusBar", true)
							.commit();
				}
				AppHelper.showMessageIfVerbose("11", thisAct, ((MyApp) getApplication()), "toggled hideStatusBar to "
						+ ((MyApp) getApplication()).prefs.getBoolean("hideStatusBar",	false));
			}
			
		} else if (v == mobileInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(
					R.string.infoImageDownloadsOnMobile), thisAct);
			((MyApp) getApplication()).prefs
					.edit()
					.putBoolean("hasReadEnableImageDownloadInfoMobile", true)
					.commit();
		} else if (v == changeLanguageButton) {
			// Unlocked by the language info button, which commits this same key.
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean("hasReadWikiLanguageInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
			
				// Keeps the key order of the names map and drops codes that are not in the app's
				// language set; LinkedHashMap preserves that order for the arrays built below.
				Set<String> allowedLanguages = ((MyApp) getApplication()).languages;
				
				Map<String, String> languageNames = AppHelper.getLanguageNames();
				Map<String, String> actualLangs = new LinkedHashMap<String, String>();
				for(String lang : languageNames.keySet()){
					if(allowedLanguages.contains(lang)){
						actualLangs.put(lang, languageNames.get(lang));
					}
				}
				
				// Written into fields, not locals, so the dialog callback reads the arrays built
				// for the dialog it belongs to, and each new dialog replaces them.
				this.languageCodes = new CharSequence[actualLangs.size()];
				this.languageNames = new CharSequence[actualLangs.size()];
				int z = 0;
				for(String langCode : actualLangs.keySet()){
					this.languageCodes[z] = langCode;
					this.languageNames[z] = actualLangs.get(langCode);
					z++;
				}
			
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.listHeaderLanguage));
				// Choosing an item commits the language code at the same index and updates only
				// the label on this screen.
				builder.setItems(this.languageNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						((MyApp) getApplication()).prefs.edit().putString("language", (String)languageCodes[item]).commit();
						languageText.setText(String.valueOf(DataMan.this.languageNames[item]));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (v == languageInfoButton) {
			AppHelper.showAlertDialog(null, "",	getResources().getString(R.string.infoLanguage), thisAct);
			((MyApp) getApplication()).prefs.edit().putBoolean("hasReadWikiLanguageInfo", true).commit();
		} else if (v == changeThreadsButton) {
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadThreadsInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
				// Choices above 2 carry the full-version suffix in one market mode, but the clamp
				// in the callback applies whenever the paid preference is false.
				final int[] vals = new int[] { 1, 2, 3, 4, 6, 8 };
				CharSequence[] items = new CharSequence[vals.length];
				
				String requirePaidVersion = getResources().getString(
						R.string.inListFullVersionOnly);
				
				for(int i = 0; i < vals.length; i++) {
					int val = vals[i];
					if(val > 2 && ((MyApp)getApplication()).marketMode.equals("gplay")) {
						items[i] = String.valueOf(val) + "    " + requirePaidVersion;
					}else {
						items[i] = String.valueOf(val);
					}
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.listHeaderDownloadThreads));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// An unpaid choice is clamped: picking 6 stores min(2, 6) = 2, and the
						// label then reads the stored value back, so it shows 2.
						if(((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false) == true) {
							((MyApp) getApplication()).prefs.edit().putInt("numThreads", vals[item]).commit();
						}else {
							((MyApp) getApplication()).prefs.edit().putInt("numThreads", Math.min(2, vals[item])).commit();
						}
						threadsText.setText(String.valueOf(((MyApp) getApplication()).prefs.getInt("numThreads",2)));
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (v == threadsInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(R.string.infoDownloadThreads), thisAct);
			((MyApp) getApplication()).prefs.edit().putBoolean("hasReadThreadsInfo", true).commit();
		} else if (v == deleteInternalButton) {
			// Same gating and background eviction as the SD-card delete, applied to internal
			// storage.
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean("hasReadDeleteInternalInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
				(new Thread(new Runnable() {
					public void run() {
						((MyApp) getApplication()).getTracker().getProgress().evictInternalImages();
					}
				})).start();
			}
		} else if (v == deleteInternalInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(
					R.string.infoDeleteImages), thisAct);
			((MyApp) getApplication()).prefs.edit()
					.putBoolean("hasReadDeleteInternalInfo", true).commit();
		} else if (v == moveToSdButton) {
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean(
					"hasReadMoveImagesToSDCardInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
				float freeMb = StorageHelper.getExternalAvailableMb();
				// Below the minimum free external space, and when the card reports no space,
				// nothing is moved and a dialog explains why.
				if (freeMb < AppHelper.getMinFreeExternalMb()) { //too much space used on sdcard OR the sdcard is not mounted:
					AppHelper.showAlertDialog(null, "", "The SD Card is either too full or is not present",	thisAct);
				} else {
					// The app-wide suppressed flag lets only one move run at a time. It is set
					// before the worker starts, so a second quick tap finds it set.
					if (((MyApp) getApplication()).isSuppressed() == false) {
						// move images over to sd:
						((MyApp) getApplication()).setSuppressed(true);
						(new Thread(new Runnable() {
							// The flag is cleared only after moveImagesToSdCard returns normally;
							// if that call throws, the clearing line is not reached.
							public void run() {
								((MyApp) getApplication()).getTracker().getProgress().moveImagesToSdCard();
								((MyApp) getApplication()).setSuppressed(false);
							}
						})).start();
					} else {
						AppHelper.showCenteredToast(thisAct, "already busy moving files");
					}
				}
			}
		} else if (v == moveToSdInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(
					R.string.infoMoveToSD), thisAct);
			((MyApp) getApplication()).prefs
					.edit()
					.putBoolean("hasReadMoveImagesToSDCardInfo", true)
					.commit();
		} else if (v == moveFromSdButton) {
			boolean hasReadInfo = ((MyApp) getApplication()).prefs.getBoolean("hasReadMoveImagesFromSDCardInfo", false);
			if (!hasReadInfo) {
				AppHelper.showAlertDialog(null, "", infoFirstMessage, thisAct);
			} else {
				// if internal memory has >20MB space free:
				float freeMb = StorageHelper.getInternalAvailableMb();
				// Same structure as the move to the SD card, checking internal free space against
				// its own minimum and sharing the same suppressed flag, so the two moves cannot
				// run at the same time.
				if (freeMb < AppHelper.getMinFreeInternalMb()) { // still too much space used in	// internal memory
					AppHelper.showAlertDialog(null, "", "Internal memory is too full.",	thisAct);
				} else {
					if (((MyApp) getApplication()).isSuppressed() == false) {
						// move images from sd to internal memory:
						((MyApp) getApplication()).setSuppressed(true);
						(new Thread(new Runnable() {
							// Clears the shared flag once moveImagesFromSdCard returns, which
							// allows the next move of either kind.
							public void run() {
								((MyApp) getApplication()).getTracker().getProgress().moveImagesFromSdCard();
								((MyApp) getApplication()).setSuppressed(false);
							}
						})).start();
					} else {
						AppHelper.showCenteredToast(thisAct, "already busy moving files");
					}
				}
			}
		} else if (v == moveFromSdInfoButton) {
			AppHelper.showAlertDialog(null, "", getResources().getString(R.string.infoMoveFromSD), thisAct);
			((MyApp) getApplication()).prefs.edit().putBoolean("hasReadMoveImagesFromSDCardInfo", true).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// The lifecycle callbacks from here to the end only log their name under the "wtf" tag
		// before calling the superclass.
		Log.v("wtf", getClass().getSimpleName() + " onDestroy()");
		super.onDestroy();
	}

	/**
	 * Stops polling while the screen is not in the foreground; the thread ends after its current
	 * sleep.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((MyApp) getApplication()).recordActivityPause(this);
		if (statsUpdater != null) {
			statsUpdater.stop();
		}
	}

	@Override
	protected void onRestart() {
		Log.v("wtf", getClass().getSimpleName() + " onRestart()");
		super.onRestart();
	}

	/**
	 * Rebuilds the views so preference changes made elsewhere are shown, then replaces the polling
	 * thread. The old thread is only asked to stop, so it may finish one last pass alongside the
	 * new one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((MyApp) getApplication()).resumeSession();
		initViews();
		if (statsUpdater != null) {
			statsUpdater.stop();
		}
		statsUpdater = new StatsUpdater(messageHandler);
		new Thread(statsUpdater).start();
		AppHelper.showMessageIfVerbose("05", this, ((MyApp) getApplication()), "dataMan onResume()");
	}

	@Override
	protected void onStart() {
		Log.v("wtf", getClass().getSimpleName() + " onStart()");
		super.onStart();
	}

	@Override
	protected void onStop() {
		Log.v("wtf", getClass().getSimpleName() + " onStop()");
		super.onStop();
	}

}
