/*
 * Static helpers for the quiz app. They parse interval strings, decode underscore-coded names,
 * turn space-separated words into sets and back, show toasts and dialogs, and serialize objects to
 * app-private files. Most decisions read the PrefsStore held by MyApp, such as when to offer ads,
 * prompts and downloads. maybeShowImageSavePathPopup and shareImage both append to
 * app.saveTimesMap and treat its last key as the newest record. sendScreenSizeStats blocks until
 * other code has stored "width", and loadNewsIcons lists assets once and caches the sorted names
 * in a static set.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class AppHelper {

	public static Map appCache = null;
	public static long lastGameTimeMillis = 0;
	public static float textScaleAlpha = 0;
	public static long lastLowDiskWarningMillis = 0;
	public static float textScaleBeta = 0;
	public static long lastImageSavePathMillis = 0;
	public static float textScaleGamma = 0;
			
	static String myAppCountKey = "prefsMyAppCount";
	static String newsIntervalAttemptKey = "updateNewsIntervalAttempt";
	static String newsIntervalSuccessKey = "updateNewsIntervalSuccess";
	static String configIntervalSuccessKey = "updateConfigIntervalSuccess";
	static String configIntervalAttemptKey = "updateConfigIntervalAttempt";
	static String installedAppsIntervalKey = "updateGetInstalledAppsInterval";
	static String shareIntervalSuccessKey = "updateShareShitIntervalSuccess";
	static String shareIntervalAttemptKey = "updateShareShitIntervalAttempt";
	static String catsIntervalSuccessKey = "updateCatsAndUrlsAndImagesIntervalSuccess";
	static String catsIntervalAttemptKey = "updateCatsAndUrlsAndImagesIntervalAttempt";
	static String freeInternalMegsKey = "freeInternalMegs";
	static String freeExternalMegsKey = "freeExternalMegs";
	static String timeOfLastGameKey = "timeOfLastGameCompletion";
	static String timeOfLastLowDiskWarningKey = "timeOfLastLowDiskSpaceWarning";
	static String imageDownloadSleepTimeKey = "imageDownloadSleepTime";
		
    /**
     * isPaidVersionKey is read by pickAdNetwork, and reportingVerbositiesKey names the stored
     * level list that both verbose-report methods search.
     */
    static String isPaidVersionKey = "isPaidVersion";
    static String isGiftVersionKey = "isGiftVersion";
    static String reportingVerbositiesKey = "reportingVerbosities";
	static String sdCardReadableKey = "sdCardReadable";
	static String sdCardWriteableKey = "sdCardWriteable";

	
    static long lastTimeStampAlpha = 0;
    static float scaleFactorAlpha = 0;
    static long lastTimeStampBeta = 0;
    static float scaleFactorBeta = 0;
    static int timesShownAlpha = 0;
    static int timesShownBeta = 0;
	static Map sortedPrefs = new TreeMap();
	static Map prefsByKey = new HashMap();

	public static boolean isFeatureEnabled(){
		return true;
	}

	public static void noOp(){}
	
	/**
	 * Reads an interval such as "prefix:1.5_hours". Text up to the first colon is dropped and the
	 * rest is lowercased and split on underscores. The first token is the amount, and the first
	 * letter of the second picks seconds, minutes, hours or days, so "1.5_hours" gives 5400000.
	 * The 120000 default comes back for a result of 8000 ms or less, an unknown unit (which leaves
	 * 0), a missing unit token or a bad number.
	 */
	public static int parseIntervalMillis(String datetime){
		try{
			// e.g. "02_days"
			datetime = datetime.substring(datetime.indexOf(':')+1).toLowerCase(Locale.US);
			String[] tokens = datetime.split("_");
			
			float amount = 0;
			
			String firstAsString = tokens[0];
			
			//colons inside the number are dropped
			if (firstAsString.contains(":")){
				firstAsString = firstAsString.replace(":", "");
			}
			amount = Float.valueOf(firstAsString);
			
			String units = tokens[1];
			
			//the answer is the number of milliseconds in the interval
			int answerInMillis = 0;
			// The product is computed as a float and cast to int, which saturates: 30_days is
			// 2592000000 ms and comes back as Integer.MAX_VALUE, 2147483647.
			if (units.startsWith("s")){
				answerInMillis = (int)(amount*1000);
			} else if (units.startsWith("m")){
				answerInMillis = (int)(amount*1000*60);
			} else if (units.startsWith("h")){
				answerInMillis = (int)(amount*1000*60*60);
			} else if (units.startsWith("d")){
				answerInMillis = (int)(amount*1000*60*60*24);
			}
			if (answerInMillis <= 8000){
				//if answer is too small, return a default of two min (120000 millis)
				return 120000;
			}else{
				return answerInMillis;
			}
		}catch(Exception e){
			e.printStackTrace();
			return 120000;
		}
		
	}
	
	/**
	 * Turns single underscores into spaces and stops at the first double underscore, dropping it
	 * and everything after it: "Big_Gun__x" becomes "Big Gun". A trailing lone underscore becomes
	 * a trailing space, and null returns null. The 0.65 factor only sizes the builder's initial
	 * capacity.
	 */
	public static String decodeUnderscores(String manuallyClassedItem) {
		if (manuallyClassedItem == null){
			return null;
		}
		StringBuilder sb = new StringBuilder((int)(manuallyClassedItem.length()*0.65f));
		for (int i=0;i<manuallyClassedItem.length();i++){
			char read = manuallyClassedItem.charAt(i);
			if (read == '_'){
				// The look-ahead at i+1 is bounds-checked, so a final underscore is treated as a
				// single one.
				if (i < manuallyClassedItem.length()-1 && manuallyClassedItem.charAt(i+1) == '_'){
					break;
				}else{
					sb.append(' ');
				}
			}else{
				sb.append(read);
			}
		}
		return sb.toString();
	}
	/**
	 * Same decoding as decodeUnderscores, but it writes into the caller's builder, which is
	 * emptied first so one builder can be reused across calls and is left holding the result.
	 * There is no null check, so a null input fails on length().
	 */
	public static String decodeUnderscoresInto(String manuallyClassedItem,StringBuilder sb) {
		sb.delete(0,sb.length());
		for (int i=0;i<manuallyClassedItem.length();i++){
			char read = manuallyClassedItem.charAt(i);
			if (read == '_'){
				if (i < manuallyClassedItem.length()-1 && manuallyClassedItem.charAt(i+1) == '_'){
					break;
				}else{
					sb.append(' ');
				}
			}else{
				sb.append(read);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Joins the elements with single spaces in the set's iteration order, with no trailing space,
	 * and an empty set gives "". A TreeSet therefore yields sorted words, while a HashSet gives an
	 * unspecified order. Each element is cast to String.
	 */
	public static String joinWords(Set set){
		StringBuilder sb = new StringBuilder(set.size() * 24);
		int i=0;
		for (Iterator iterator = set.iterator(); iterator
				.hasNext();) {
			String word = (String) iterator.next();
			if (i < set.size()-1){
				sb.append(word + " ");
			}else{
				sb.append(word);
			}
			i++;
		}
		return sb.toString();
	}
	/**
	 * Shows the platform's full-disk icon with the localized warning and an empty title through
	 * showAlertDialog.
	 */
	public static void showLowDiskSpaceWarning(Context context){
		String message = context.getResources().getString(R.string.lowDiskSpaceWarning);
		Drawable icon = context.getResources().getDrawable(android.R.drawable.ic_popup_disk_full);
		AppHelper.showAlertDialog(icon, "", message, context);
	}
	
	
	/**
	 * Blocks the calling thread, polling every 20 ms until the "width" preference exists, so it
	 * returns only after other code has stored the screen width. Each size is width divided by a
	 * column count, scaled by 160/dpi: width 480 at dpi 240 gives sts = (480/31)*(2/3) = 10, mts =
	 * 16, lts = 21 and hts = 26 after truncation. The four values are committed first, and the
	 * report goes out from a new thread after a 7 second pause.
	 */
	public static void sendScreenSizeStats(final Context context, final PrefsStore prefs){
		int width = prefs.getInt("width", -1);
		// An interrupt is only logged, and the loop keeps polling.
		while (width == -1){
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			width = prefs.getInt("width", -1);
		}

		final int dpi = prefs.getInt("dpi", -1);
		final int stsValue = (int)((width/31f)*(160f/dpi));
		final int mtsValue = (int)((width/19f)*(160f/dpi));
		final int ltsValue = (int)((width/14.75f)*(160f/dpi));
		final int htsValue = (int)((width/12f)*(160f/dpi));
		PrefsStore.PrefsEditor edit = prefs.edit();
		edit.putInt("sts",stsValue);
		edit.putInt("mts",mtsValue);
		edit.putInt("lts",ltsValue);
		edit.putInt("hts",htsValue);
		edit.commit();
		
		final String statsString = "sts" + stsValue + " mts" + mtsValue + " lts" + ltsValue + " hts" + htsValue + " dpi" + dpi + " width" + width;
		
		new Thread(new Runnable(){public void run() {
			try {
				Thread.sleep(7000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Analytics.sendStats(context, prefs, statsString);
		}}).start();
		
	}
	
	/**
	 * Writes one object with Java serialization to an app-private file, replacing any earlier
	 * content under that name; readSerialized reads it back. The object must be Serializable, or
	 * writeObject throws NotSerializableException, an IOException that is logged and swallowed
	 * like the other failures here.
	 */
	public static void writeSerialized(Context appContext, Object data, String filenamePrivate){
		FileOutputStream outputStream = null;
		try {
			outputStream = appContext.openFileOutput(filenamePrivate, Context.MODE_PRIVATE);
			OutputStream buffer = new BufferedOutputStream(outputStream,8192);
			ObjectOutput output = null;
			try{
				output = new ObjectOutputStream(buffer);
			}catch(IOException e){
				e.printStackTrace(); Log.v("wtf", "writeSerialized tc 1a fail");
			}
			try{
				output.writeObject(data);
				// flush pushes the object stream and the 8192-byte buffer into the file before the
				// underlying stream is closed below; closing only the file stream would otherwise
				// lose the buffered bytes.
				output.flush();
			}catch(IOException e){
				e.printStackTrace(); Log.v("wtf", "writeSerialized tc 1b fail");
			} 
		} catch (FileNotFoundException e) {
			e.printStackTrace(); Log.v("wtf", "writeSerialized tc 1c fail");
		}
		// Only the file stream is closed, and outputStream is still null when the file could not
		// be opened.
		if (outputStream != null){
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Centers the short toast and halves its default offsets.
	 */
	public static void showCenteredToast(Context context,String message){
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, toast.getXOffset()/2, toast.getYOffset()/2);
		toast.show();
	}
	 
	public static int	 getSdkVersion(){
		 return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Reports the message if the configured reporting verbosities contain the given level.
	 */
	public static void showMessageIfVerbose(String intendedReportingLevel,Context context,MyApp app,String message){
		// The level check is a plain substring search on the stored string, so an empty level
		// always matches and an empty stored value matches only an empty level.
		String reportingPreferences = app.prefs.getString(reportingVerbositiesKey, "");
		if (reportingPreferences.contains(intendedReportingLevel)){
			Analytics.sendStats(context, app.prefs, message);
		}
	}
	
	/**
	 * One 1.3x RelativeSizeSpan enlarges the title, the message and the OK label. The OK label is
	 * attached as the negative button with a null listener, so pressing it just dismisses the
	 * dialog. A null title or message throws, because their lengths bound the spans.
	 */
	public static void showAlertDialog(Drawable icon,String title,String message, final Context context){
		SpannableStringBuilder titleText = new SpannableStringBuilder(title);
		float textScale1 = 1.3f;
		RelativeSizeSpan sizeSpan1 = new RelativeSizeSpan(textScale1);
		titleText.setSpan(sizeSpan1, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		SpannableStringBuilder messageText = new SpannableStringBuilder(message);
		messageText.setSpan(sizeSpan1, 0, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		String ok = context.getResources().getString(android.R.string.ok);
		SpannableStringBuilder okb = new SpannableStringBuilder(ok);
		okb.setSpan(sizeSpan1, 0, ok.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
			.setIcon(icon)
			.setTitle(titleText)
			.setMessage(messageText)
			.setNegativeButton(okb, null);
		alertDialog.show();
	}

	/**
	 * The last key seen in saveTimesMap is taken as the most recent entry, which relies on
	 * that map iterating in time order. A new timestamp is recorded only when the URL differs from
	 * that latest entry or the history is empty.
	 */
	public static void maybeShowImageSavePathPopup(MyApp app,Activity activity,String imageUrl) {
		long latestShownTimestamp = 0;
		// The loop keeps only the final key. With an empty map the timestamp stays 0, which the
		// checks below read as no history.
		for (Iterator iterator = app.saveTimesMap.keySet().iterator(); iterator.hasNext();) {
			Long time = (Long) iterator.next();
			latestShownTimestamp = time;
		}
		boolean wasAboutToDownloadReadyImage = false;
		// Suppose the last entry holds URL A. Handling URL A again does not record it a second
		// time, while a different URL B gets a new entry keyed by the current time.
		if (latestShownTimestamp != 0 && !imageUrl.equals(app.saveTimesMap.get(latestShownTimestamp))){
			wasAboutToDownloadReadyImage = true;
		}
		if (latestShownTimestamp == 0){
			wasAboutToDownloadReadyImage = true;
		}
		
		if (wasAboutToDownloadReadyImage){
			// The new key is the current time, so latestShownTimestamp still refers to the
			// previous entry in the checks below.
			app.saveTimesMap.put(System.currentTimeMillis(),imageUrl);
		}
		
		boolean isTimeForPopup = false;
		//skip only when the same image was handled less than 30 seconds ago
		if (latestShownTimestamp == 0 || !imageUrl.equals(app.saveTimesMap.get(latestShownTimestamp)) || System.currentTimeMillis()-latestShownTimestamp >= 30000){
			isTimeForPopup = true;
		}
		// Trace with the same URL handled 12 s earlier: the timestamp is non-zero, the URLs are
		// equal and 12000 < 30000, so nothing happens. At 40 s, or with any other URL,
		// delayPause(9900) runs, the path hint may show and the download starts.
		if (isTimeForPopup){
			app.delayPause(9900);

			int timesShownImageSavePath = app.prefs.getInt("timesShownImageSavePath", 0);
			// The hint appears at most four times in total, because it shows while the stored
			// counter is 0 through 3 and the counter goes up after each showing. The download
			// below runs whether or not the hint shows.
			if (timesShownImageSavePath < 4){
				String title = "";
				String message = activity.getResources().getString(R.string.popupShowImageSavePath) + " '" + activity.getResources().getString(R.string.app_name_camel_case) + "'";
				AppHelper.showAlertDialog(null,title, message, activity);
				app.prefs.edit().putInt("timesShownImageSavePath", timesShownImageSavePath+1).commit();
			}
			app.getTracker().getProgress().downloadImage(imageUrl);
		}
	}
	
	
	/**
	 * Shares the image file together with an HTML link to the page. It records the image in
	 * saveTimesMap using the same rule as maybeShowImageSavePathPopup.
	 */
	public static void shareImage(MyApp app,Activity activity,String title,String imageUrl,String pageUrl){
		// Uses the same newest-entry lookup and recording as maybeShowImageSavePathPopup, so
		// sharing an image also counts as handling it for the 30-second check there.
		long latestShownTimestamp = 0;
		for (Iterator iterator = app.saveTimesMap.keySet().iterator(); iterator.hasNext();) {
			Long time = (Long) iterator.next();
			latestShownTimestamp = time;
		}
		boolean wasAboutToDownloadReadyImage = false;
		if (latestShownTimestamp != 0 && !imageUrl.equals(app.saveTimesMap.get(latestShownTimestamp))){
			wasAboutToDownloadReadyImage = true;
		}
		if (latestShownTimestamp == 0){
			wasAboutToDownloadReadyImage = true;
		}
		
		if (wasAboutToDownloadReadyImage){
			app.saveTimesMap.put(System.currentTimeMillis(),imageUrl);
		}
		
		app.delayPause(9900); 
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
	    intent.putExtra(Intent.EXTRA_SUBJECT, title);
	    String url;
	    // A page reference without "http" is taken as a page name and appended to a wiki base URL,
	    // and anything containing "http" is used as it stands.
	    if (!pageUrl.contains("http")){
	    	url = "http://en.wikipedia.org/wiki/" + pageUrl; 
		}else{
			url = pageUrl;
		}
	    StringBuilder str = new StringBuilder();
	    str.append("<a href=\"" + url + "\">" + title + "</a><br>");
	    
		String promoUrl = app.prefs.getString("shareUrls", "");
		if (promoUrl.length() > 0){
			String[] segments = promoUrl.split("\n");
			for (int i=0;i<segments.length;i++){
				String segment = segments[i].trim();
				if (segment.startsWith("#") || segment.length() <= 1 || !segment.contains("::")){
					continue;
				}
				String[] split = segment.split("::");
				try{
					String link = split[1];
					String appName = app.getResources().getString(R.string.app_name);
					str.append("Sent from <a href=\"" + link + "\">" + appName + "</a>");
				}catch(Exception e){
					e.printStackTrace();
				}	    
			}
		}
	    
	    // Html.fromHtml turns the assembled link markup into a Spanned, which the chosen target
	    // receives as styled text.
	    Spanned spannedText = Html.fromHtml("<p>" + str.toString() + "</p>");
	    intent.putExtra(Intent.EXTRA_TEXT, spannedText);
 		
	    File imageFile = app.getTracker().getProgress().getImageFile(imageUrl);
	    intent.setType("image/jpeg");
	    intent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+imageFile.getAbsolutePath()));
	    activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.sendWith)));
	}

	/**
	 * Reports the user's answer asynchronously: each button posts a Message to the given handler,
	 * with obj set to tag plus "_yes" or "_no", then dismisses the dialog. With tag "reset" the
	 * handler sees "reset_yes" or "reset_no". The dialog is not cancelable, so the back key and
	 * outside touches do not close it, and one 1.4x span sizes the message and both labels.
	 */
	public static void showYesNoDialog(String message, Activity activity,final Handler handler, final String tag) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		SpannableStringBuilder messageText = new SpannableStringBuilder(message);
		float textScale = 1.4f;
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(textScale);
		messageText.setSpan(sizeSpan, 0, message.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		String ok = activity.getResources().getString(android.R.string.yes);
		SpannableStringBuilder okb = new SpannableStringBuilder(ok);
		okb.setSpan(sizeSpan, 0, ok.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

		String no = activity.getResources().getString(android.R.string.no);
		SpannableStringBuilder nob = new SpannableStringBuilder(no);
		nob.setSpan(sizeSpan, 0, no.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
        builder.setMessage(messageText)
               .setCancelable(false);
        
        builder.setPositiveButton(okb, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Message msg = handler.obtainMessage();
		        	   msg.obj = tag + "_yes";
		        	   handler.sendMessage(msg);
		        	   dialog.dismiss();
		           }
		       });
        builder.setNegativeButton(nob, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Message msg = handler.obtainMessage();
		        	   msg.obj = tag + "_no";
		        	   handler.sendMessage(msg);
		        	   dialog.dismiss();		        	   
		           }
		      });
        AlertDialog alert = builder.create();
        alert.show();
	}
	 
	 /**
	  * Returns the first network label, the second network label, or null. Challenge mode and the
	  * paid flag return null at once. Otherwise one random roll is checked against two stored
	  * chances, each gated by time since the stored last-show time: perc2 applies after the long
	  * gap (default 1500000 ms, 25 min) and perc1 after the short gap (default 150000 ms, 2.5
	  * min). Any openOrClose value other than "open" or "close", ignoring case, offers nothing.
	  */
	 public static String pickAdNetwork(String openOrClose,MyApp app){

		if (GameSettings.getMode() != null && GameSettings.getMode().equals(GameSettings.Mode.CHALLENGE)){
			Log.w("wtf","showoffer returning null bc of challenge");
			return null;
		}

		Log.v("wtf","openOrClose:" + openOrClose);

		boolean shouldOfferAppbrain = false;
		boolean shouldOfferMobilecore = false;

		if (!app.prefs.getBoolean(isPaidVersionKey, false)){
			double roll = Math.random();
	
			int minTimeShort = app.prefs.getInt("min_time_between_appbrain_show1", 150000);
			int minTimeLong = app.prefs.getInt("min_time_between_appbrain_show2", 1500000);

			if (openOrClose.equalsIgnoreCase("close")){
				
				// The -0.5 defaults are never above Math.random(), which is at least 0, so nothing
				// is offered until real chances are stored. Example: last show 3 min ago, perc1
				// 0.2, perc2 0.5, roll 0.3. The long gap has not passed and 0.3 is not below 0.2,
				// so the result is null.
				float closePerc1 = app.prefs.getFloat("appbrain_close_perc1", -0.5f);
				float closePerc2 = app.prefs.getFloat("appbrain_close_perc2", -0.5f);
				
				//only check for chance if enough time has passed since last offer
				long now = System.currentTimeMillis();
				if (app.prefs.getLong("timeOfAppbrainLastShow") + minTimeLong < now){
					if (roll < closePerc2){
						shouldOfferAppbrain = true;
					}
				}
				if (app.prefs.getLong("timeOfAppbrainLastShow") + minTimeShort < now){
					if (roll < closePerc1){
						shouldOfferAppbrain = true;
					}
				}

			}else if (openOrClose.equalsIgnoreCase("open")){
				float openPerc1 = app.prefs.getFloat("appbrain_open_perc1", -0.5f);
				float openPerc2 = app.prefs.getFloat("appbrain_open_perc2", -0.5f);

				//only check for chance if enough time has passed since last offer
				long now = System.currentTimeMillis();
				if (app.prefs.getLong("timeOfAppbrainLastShow") + minTimeLong < now){
					if (roll < openPerc2){
						shouldOfferMobilecore = true;
					}
				}
				if (minTimeShort + app.prefs.getLong("timeOfAppbrainLastShow") < now){
					if (roll < openPerc1){
						shouldOfferMobilecore = true;
					}
				}
			}
		}

		//if chance of playing ad
		if (shouldOfferAppbrain || shouldOfferMobilecore){
			float percentageOfTimeToShowAppbrain = app.prefs.getFloat("appbrain_perc", 1.0f);
			float percentageOfTimeToShowMobilecore = app.prefs.getFloat("mobilecore_perc", 0f);
			
			for (int i=0;i<100;i++){
				float roll = (float)Math.random();
				if (roll < percentageOfTimeToShowAppbrain){
					Log.v("wtf", "returning appbrain");
					return "appbrain";
				}else if (roll < percentageOfTimeToShowAppbrain + percentageOfTimeToShowMobilecore && Build.VERSION.SDK_INT >= 9){
					Log.v("wtf", "returning mobilecore");
					return "mobilecore";
				}
			}
			return null;
		}else{
			return null;
		}
	}

	/**
	 * Returns true only when the stored network type is "wifi" or "mobile" with downloads enabled
	 * for that type, both enabled by default, and StorageHelper.hasEnoughStorage returns true.
	 * "roaming", "none", a missing value (read as "none") and any unknown value are refused. The
	 * storage check runs regardless of the network result.
	 */
	public static boolean canDownloadNow(PrefsStore preferenceGroup) {
		String network = preferenceGroup.getString("network", "none");
		boolean isOnAllowedNetwork;
		String error = "";
		if (network.equals("wifi")){
			if (preferenceGroup.getBoolean("downloadImagesEnabledWifi", true)){
				isOnAllowedNetwork = true;
			}else{
				error +=  "Cannot download because you have disabled downloads while on WIFI.";
				isOnAllowedNetwork = false;
			}
		}else if (network.equals("mobile")){
			if (preferenceGroup.getBoolean("downloadImagesEnabledMobile", true)){
				isOnAllowedNetwork = true;
			}else{
				error +=  "Cannot download because you have disabled downloads while on mobile network.";
				isOnAllowedNetwork = false;
			}
		}else if (network.equals("roaming")){
			error +=  "Cannot download because you are roaming on a mobile network.";
			isOnAllowedNetwork = false;
		}else if (network.equals("none")){
			error +=  "Cannot download because no network is active.";
			isOnAllowedNetwork = false;
		}else{
			isOnAllowedNetwork = false;
		}
		
		boolean isDiskTooFull = !StorageHelper.hasEnoughStorage(preferenceGroup);
		if (isDiskTooFull){
			error +=  "Cannot download because free space is too low.  Please go to menu -> settings for more information";
		}
		
		return isOnAllowedNetwork && !isDiskTooFull;
	}

	/**
	 * Two market values never qualify. Otherwise leaveAlone2 must be false, at least 6 games must
	 * be played, and at least 7200000 ms (2 hours) must have passed since lastTimeBugged. Two
	 * further market values also need a shareUrls line containing their store host and "::", or
	 * the method returns false at once. A cadence based on gamesPlayed then decides.
	 */
	public static boolean shouldBugUser(PrefsStore preferenceGroup, String currentMarket) {
		boolean shouldBug = true;
		if (currentMarket.equals("slideme")){
			shouldBug = false;
		}else if (currentMarket.equals("screenshot")){
			shouldBug = false;
		}else if (!preferenceGroup.getBoolean("leaveAlone2", false) && preferenceGroup.getInt("gamesPlayed", 0) >= 6){
			if (System.currentTimeMillis() - preferenceGroup.getLong("lastTimeBugged") < 7200000){
				shouldBug = false;
			}else{
				//these markets are only used when a matching share url is configured
				if (currentMarket.equals("blackberry")){
					String[] lines = preferenceGroup.getString("shareUrls", "").split("\n");
					boolean found = false;
					for (String line : lines){
						if (line.contains("appworld.blackberry") && line.contains("::")){
							found = true;
						}
					}
					if (!found){
						return false;
					}
				}else if (currentMarket.equals("nook")){
					String[] lines = preferenceGroup.getString("shareUrls", "").split("\n");
					boolean found = false;
					for (String line : lines){
						if (line.contains("www.barnesandnoble.com") && line.contains("::")){
							found = true;
						}
					}
					if (!found){
						return false;
					}
				}
				int gamesPlayed = preferenceGroup.getInt("gamesPlayed", 0);
				boolean skip;
				// Under 25 games, even counts pass on a 50% roll, and under 50 games, multiples of
				// 4 pass on a 40% roll. From 50 up, each band is tried only if its own 64% roll
				// succeeds, and a failed roll falls through to the next band. For 70 games: a 64%
				// chance of the multiple-of-7 test (passes), else a 64% chance of the
				// multiple-of-10 test (passes), else a 64% chance of the multiple-of-16 test
				// (fails), else the multiple-of-21 test (fails).
				if (gamesPlayed < 25){
					skip = gamesPlayed % 2 != 0 || Math.random() >= 0.5;
				}else if (gamesPlayed < 50){
					skip = gamesPlayed % 4 != 0 || Math.random() >= 0.4;
				}else if (gamesPlayed < 75 && Math.random() < 0.64){
					skip = gamesPlayed % 7 != 0;
				}else if (gamesPlayed < 150 && Math.random() < 0.64){
					skip = gamesPlayed % 10 != 0;
				}else if (gamesPlayed < 300 && Math.random() < 0.64){
					skip = gamesPlayed % 16 != 0;
				}else{
					skip = gamesPlayed % 21 != 0 || Math.random() >= 0.64;
				}
				if (skip){
					shouldBug = false;
				}
			}
		}else{
			shouldBug = false;
		}
		return shouldBug;
	}

	/**
	 * Compares the first signing certificate of this package, as a hex string, against a fixed
	 * certificate. It returns false when package info or its signatures cannot be found.
	 */
	public static boolean isSignedWithDebugKey(MyApp app) {
		boolean isDebugKey = false;
		String debugCertificate = "308201e53082014ea00302010202044f05631b300d06092a864886f70d01010505003037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f6964204465627567301e170d3132303130353038343531355a170d3431313232383038343531355a3037310b30090603550406130255533110300e060355040a1307416e64726f6964311630140603550403130d416e64726f696420446562756730819f300d06092a864886f70d010101050003818d0030818902818100b540c1db86940f33aff2d7d5ef720f4de7a75010a55d6e4c32caa855cd9ed8b2b97f26d0adcaf36df99b63353204ad3ab642ac3cfb85d909a2c3bd7134dc9b38402a520b4887a11148dd902404e504f484a4baff73645cf22305f03947e698ff8ca940ea7e8208a7d33447501c41637966ce757f5196d1084f37d3d393732fd10203010001300d06092a864886f70d0101050500038181005ff602ff2d9a3898d867baf3ee6f48b2eedff79ffca134672c4530a1d3fd0296cf3e3a77610dea8a8df9f93557b649a1897c3b3a3f8204f2a9033ee425467116c6be2484fae003b9efc334d25a0c610123634660ba3f0507cc17392c6f614ccea6a703fdced51d8dc65a17a8073645f00caea235cc06912d6c7c2676c4cbb32c";
		try {
			if (debugCertificate.equals(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString())){
				isDebugKey = true;
				Log.d("wtf", "package has been signed with the debug key");
			}else{
				Log.d("wtf", "package signed with a key other than the debug key");
			}
		} catch (PackageManager.NameNotFoundException | NullPointerException e) {
			e.printStackTrace();
		}
		return isDebugKey;
	}

	/**
	 * Builds one string from fourteen string resources joined in the fixed order 9, 2, 3, 14, 1,
	 * 7, 10, 4, 5, 12, 11, 6, 13, 8. Renaming or reordering any resource changes the result.
	 */
	public static String getMpId(Context context) {
		String part9 = context.getResources().getString(R.string.mp_id9);
		String part13 = context.getResources().getString(R.string.mp_id13);
		String part3 = context.getResources().getString(R.string.mp_id3);
		String part5 = context.getResources().getString(R.string.mp_id5);
		String part14 = context.getResources().getString(R.string.mp_id14);
		String part7 = context.getResources().getString(R.string.mp_id7);
		String part2 = context.getResources().getString(R.string.mp_id2);
		String part6 = context.getResources().getString(R.string.mp_id6);
		String part10 = context.getResources().getString(R.string.mp_id10);
		String part4 = context.getResources().getString(R.string.mp_id4);
		String part11 = context.getResources().getString(R.string.mp_id11);
		return part9 + part2 + part3 + part14 + context.getResources().getString(R.string.mp_id1) + part7
				+ part10 + part4 + part5 + context.getResources().getString(R.string.mp_id12) + part11 + part6
				+ part13 + context.getResources().getString(R.string.mp_id8);
	}

	public static Map getLanguageNames() {
		// A LinkedHashMap keeps insertion order, so callers see English first and the rest as
		// listed. Keys are two-letter language codes, and each value is that language's name in
		// its own script.
		Map map = new LinkedHashMap();
		map.put("en", "English");
		map.put("ar", "العربية");
		map.put("bg", "Български");
		map.put("de", "Deutsch");
		map.put("el", "Ελληνικά");
		map.put("es", "Español");
		map.put("fi", "Suomi");
		map.put("fr", "Français");
		map.put("he", "עברית");
		map.put("hi", "हिन्दी");
		map.put("hu", "Magyar");
		map.put("it", "Italiano");
		map.put("ja", "日本語");
		map.put("ko", "한국어");
		map.put("lt", "Lietuvių");
		map.put("nl", "Nederlands");
		map.put("no", "Norsk bokmål");
		map.put("pl", "Polski");
		map.put("pt", "Português");
		map.put("ro", "Română");
		map.put("ru", "Русский");
		map.put("sv", "Svenska");
		map.put("th", "ไทย");
		map.put("uk", "Українська");
		map.put("vi", "Tiếng Việt");
		map.put("zh", "中文");
		map.put("fa", "فارسی");
		
		return map;
	}
	
	/**
	 * Builds newline-terminated lines of five "::"-separated fields, the first being an icon file
	 * name or "none". Every market gets the two opening lines. The two "gplay" values get nothing
	 * more, two other market values each add four entries with store-specific links and package
	 * names, and any other market adds three more "none" lines.
	 */
	public static String buildShareUrlList(String currentMarket){
		StringBuilder fileContentsBeginningWithNone = new StringBuilder(512);
		fileContentsBeginningWithNone.append("none::none::none::Only messages from the developer are displayed in this area.::2\n");
		fileContentsBeginningWithNone.append("none::none::none::Many things that appear in this area are clickable.::1\n");
		
		if (!currentMarket.equals("gplay2") && !currentMarket.equals("gplay")){
			if (currentMarket.equals("amazon")){
				fileContentsBeginningWithNone.append("nameThatCarIcon.jpg::http://www.amazon.com/gp/mas/dl/android?p=ta.namethatcaramazon::ta.namethatcaramazon::Play Name That Car::8\n");
				fileContentsBeginningWithNone.append("nameThatDogIcon.jpg::http://www.amazon.com/gp/mas/dl/android?p=ta.namethatdogamazon::ta.namethatdogamazon::Play Name That Dog::8\n");
				fileContentsBeginningWithNone.append("nameThatPlaceIcon.jpg::http://www.amazon.com/gp/mas/dl/android?p=ta.namethatplaceamazon::ta.namethatplaceamazon::Play Name That Place::8\n");
				fileContentsBeginningWithNone.append("nameThatPlaneIcon.jpg::http://www.amazon.com/gp/mas/dl/android?p=com.namethatplanenoads::com.namethatplanenoads::Play Name That Plane::8\n");
			}else if (currentMarket.equals("nook")){
				fileContentsBeginningWithNone.append("nameThatCarIcon.jpg::ean=2940043912770::ta.namethatcarnook::Play Name That Car::8\n");
				fileContentsBeginningWithNone.append("nameThatDogIcon.jpg::ean=2940043910288::ta.namethatdognook::Play Name That Dog::8\n");
				fileContentsBeginningWithNone.append("nameThatPlaceIcon.jpg::ean=2940043917270::ta.namethatplacenook::Play Name That Place::8\n");
				fileContentsBeginningWithNone.append("nameThatPlaneIcon.jpg::ean=2940043907394::com.namethatplanenoadsnook::Play Name That Plane::8\n");
			}else{
				fileContentsBeginningWithNone.append("none::none::none::Only messages from the developer are displayed in this area..::1\n");
				fileContentsBeginningWithNone.append("none::none::none::Many things that appear in this area are clickable.::1\n");
				fileContentsBeginningWithNone.append("none::none::none::Many things that appear in this area are clickable::1\n");
			}
		}
		
		return fileContentsBeginningWithNone.toString();
	}
	
	/**
	 * Free-space floors in megabytes: 20 for both internal and external storage.
	 */
	public static float getMinFreeInternalMb() {
		return 20;
	}
	public static float getMinFreeExternalMb() {
		return 20;
	}
	//binary search for a text size; uses fixed shares of 96% width and 95.5% height and a precision of 0.25
	public static float findFittingTextSize(Context context, TextView tv,int availableWidth,int availableHeight,float minTextSize,float maxTextSize,float widthUsePercentage,float heightUsePercentage,float precision,int iterations){
		// Binary search on [minTextSize, maxTextSize] that stops once the range is under 0.25 and
		// returns its midpoint. On the first call (iterations 0) the maximum is returned at once
		// if its single-line text bounds fit. Otherwise StaticLayout wraps the text at 96% of the
		// width. A layout at least 95.5% of the height as tall searches the lower half, and
		// anything shorter searches the upper half. From 10 to 50 the range halves 8 times, down
		// to 0.15625, before returning. The TextView keeps the last size tried, which need not be
		// the result.
		float textSize = (maxTextSize+minTextSize)/2.0f;
		if (maxTextSize - minTextSize < 0.25f){
			return textSize;
		}
		if (iterations == 0){
			//the largest size is used if its single line bounds already fit
			tv.setTextSize(maxTextSize);
			TextPaint p = tv.getPaint();
			Rect bounds = new Rect();
			p.getTextBounds(tv.getText().toString(), 0, tv.getText().length(), bounds);
			float bw = bounds.width();
			float bh = bounds.height();
			if (availableWidth * 0.96f >= bw && availableHeight * 0.955f >= bh){
				return maxTextSize;
			}
		}
		tv.setTextSize(textSize);
		TextPaint p = tv.getPaint();
		int layoutHeight = new StaticLayout(tv.getText(),p,(int)(availableWidth*0.96f),Layout.Alignment.ALIGN_NORMAL,1.0f,0,false).getHeight();
		iterations += 1;

		return
		(availableHeight * 0.955f <= layoutHeight)
				? findFittingTextSize(context,tv,availableWidth,availableHeight,minTextSize,textSize,widthUsePercentage,heightUsePercentage,precision,iterations) 
			: findFittingTextSize(context,tv,availableWidth,availableHeight,textSize,maxTextSize,widthUsePercentage,heightUsePercentage,precision,iterations);
	}
	/**
	 * Single-line variant on a fresh TextView: it measures only getTextBounds, with no wrapping,
	 * and uses the caller's width share, height share and precision. bounds is reused throughout
	 * the recursion.
	 */
	public static float findFittingTextSize(Context context, String text,int availableWidth,int availableHeight,float minTextSize,float maxTextSize,float widthUsePercentage,float heightUsePercentage,float precision){
		TextView textView = new TextView(context);
		Rect bounds = new Rect();
		return searchTextSize(textView,text,bounds,availableWidth,availableHeight,minTextSize,maxTextSize,widthUsePercentage,heightUsePercentage,precision,0);
	}
	private static float searchTextSize(TextView tv,String text,Rect bounds,int availableWidth,int availableHeight,float minTextSize,float maxTextSize,float widthUsePercentage,float heightUsePercentage,float precision,int iterations){
		float textSize = (maxTextSize+minTextSize)/2.0f;
		if (maxTextSize - minTextSize < precision){
			return textSize;
		}
		if (iterations == 0){
			tv.setText(text);
			tv.setTextSize(maxTextSize);
			tv.getPaint().getTextBounds(tv.getText().toString(), 0, tv.getText().length(), bounds);
			float bw = bounds.width();
			float bh = bounds.height();
			if (availableWidth * widthUsePercentage >= bw && availableHeight * heightUsePercentage >= bh){
				return maxTextSize;
			}
		}
		tv.setTextSize(textSize);
		tv.getPaint().getTextBounds(tv.getText().toString(), 0, tv.getText().length(), bounds);
		float bw = bounds.width();
		float bh = bounds.height();
		iterations += 1;

		// The search moves up only when both measured bounds are strictly inside their shares, and
		// touching either limit moves it down. Example: in a 300x100 box with shares of 1.0, text
		// measuring 310 wide at size 40 sends the search below 40.
		return
		(!(availableWidth * widthUsePercentage <= bw) && !(availableHeight * heightUsePercentage <= bh))
				? searchTextSize(tv,text,bounds,availableWidth,availableHeight,textSize,maxTextSize,widthUsePercentage,heightUsePercentage,precision,iterations) 
			: searchTextSize(tv,text,bounds,availableWidth,availableHeight,minTextSize,textSize,widthUsePercentage,heightUsePercentage,precision,iterations);
	}
	
	/**
	 * Reports the message with a scale of 2 if the configured reporting verbosities contain the given level.
	 */
	public static void showScaledMessageIfVerbose(String intendedReportingLevel,Context context,MyApp app, String message){
		String reportingPreferences = app.prefs.getString(reportingVerbositiesKey, "");
		if (reportingPreferences.contains(intendedReportingLevel)){
			Analytics.sendTimedStats(context, app.prefs, 2.0f, message);
		}
	}

	
	/**
	 * Levenshtein distance between two strings, using the two given arrays as row buffers.
	 * If the longer string does not fit the buffers, its length is returned instead.
	 *
	 * @throws IllegalArgumentException if either string is {@code null}
	 */
	public static int levenshteinDistance (String s, String t, int[] v0, int[] v1) {
	    if (s == null || t == null) {
	        throw new java.lang.IllegalArgumentException("Strings must not be null");
	    }
	    int n = s.length();
	    int m = t.length();
	    int distance = Math.max(n, m);

	    // A row needs max(n, m) + 1 slots, checked against v0 only. When it fails, max(n, m) is
	    // returned as an upper bound on the distance.
	    if (distance < v0.length){
		    // When either string is empty, the distance is the other string's length, and no
		    // buffer is touched.
		    if (n==0) {
		        distance = m;
		    } else if (m==0) {
		        distance = n;
		    } else {
			    // Row 0 is the cost of deleting the first i characters of s. v1 must also hold n+1
			    // slots, although only v0's length is checked.
			    for (int i = 0; i<=n; i++) {
			        v0[i] = i;
			    }

			    int[] previous = v0;
			    int[] current = v1;
			    for (int j = 1; j<=m; j++) {
			    	char tj = t.charAt(j-1);
			    	current[0] = j;

			        for (int i = 1; i<=n; i++) {
			            int cost = s.charAt(i - 1) == tj ? 0 : 1;
			            /*cells left, above and diagonal-above-left */
			            current[i] = Math.min(Math.min(current[i-1] + 1, previous[i] + 1), cost + previous[i-1]);
			        }

			        // Swapping the references leaves the last computed row in previous, and both
			        // caller buffers are overwritten.
			        int[] swap = previous;
			        previous = current;
			        current = swap;
			    }

			    // previous[n] is the full distance: "kitten" and "sitting" with buffers of length
			    // 8 or more give 3.
			    distance = previous[n];
		    }
	    }
	    return distance;
	}
	
	/**
	 * Returns the deserialized object, or null when the file is missing, unreadable or names an
	 * unknown class, and IO errors are swallowed silently. Closing input also closes the buffer
	 * and the file stream. fis is closed again in finally, so it is released even when reading the
	 * ObjectInputStream header fails.
	 */
	public static Object readSerialized(String filename,MyApp app){

        Object rv = null;
        FileInputStream fis = null;
        try{
                fis=app.openFileInput(filename);
                InputStream buffer = new BufferedInputStream(fis, 8192);
                ObjectInput input = new ObjectInputStream (buffer);
                try{
                        rv = input.readObject();
                }finally{
                    input.close();
                }
        }catch(ClassNotFoundException ex){
        	Log.v("wtf", "readSerialized tc 2 fail");
        }catch(IOException ioe){
        }finally{
                try{
                        if (fis!=null){
                                fis.close();
                        }
                }catch(IOException e){
                }
        }
        return rv;
	}

	public static String getAmazonUrl(Context context) {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
	}

	public static String getMarketUrl(Context context) {
		return "market://details?id=" + context.getPackageName();
	}

	/**
	 * Returns the fraction of answered questions that were correct, from 0 to 1, so 30 of 40 gives
	 * 0.75. It returns 0 when nothing is correct, which also avoids 0/0 when nothing has been
	 * answered.
	 */
	public static float getAnswerAccuracy(PrefsStore preferenceGroup) {
		int totalQuestions = preferenceGroup.getInt("totalQuestionsAnswered", 0);
		int totalQuestionsCorrect = preferenceGroup.getInt("totalQuestionsCorrect", 0);
		float answerAccuracy = 0f;
		if (totalQuestionsCorrect != 0){
			answerAccuracy = totalQuestionsCorrect/(0f+totalQuestions);
		}
		return answerAccuracy;
	}
	
		/**
		 * Joins the fourteen entries in the fixed order 10, 13, 4, 8, 7, 5, 6, 2, 0, 11, 9, 12, 1,
		 * 3, and changing that order changes the token.
		 */
		public static String buildLookupToken() {
			String[] arr = new String[]{"KEY_PART_0","KEY_PART_1","KEY_PART_2","KEY_PART_3","KEY_PART_4","KEY_PART_5","KEY_PART_6","KEY_PART_7","KEY_PART_8","KEY_PART_9","KEY_PART_10","KEY_PART_11","KEY_PART_12","KEY_PART_13"};
			String token = arr[10]+arr[13]+
								arr[4] + arr[8] + arr[7] + arr[5] + arr[6] + arr[2] + 
								arr[0] + arr[11] + arr[9] + arr[12] + 
								arr[1]+arr[3];
			return token;
		}	
	
	/**
	 * Get list of icons from assets directory.
	 * @param context
	 * @return a copy of the cached icon names
	 */
	static Set newsIcons = null;
	/**
	 * synchronized, so concurrent first calls list the "news_icons" asset folder only once. The
	 * names go into a TreeSet and come back sorted. If listing fails, the cache stays an empty set
	 * and is not retried. Each caller gets a clone, so changes to the returned set leave the cache
	 * untouched.
	 */
	public static synchronized Set loadNewsIcons(Context context) {
		if (newsIcons == null){
			newsIcons = new TreeSet();
			String[] assets = null;
			try {
			    assets = context.getAssets().list("news_icons");
			    for (int i=0;i<assets.length;i++){
			    	String fileName = assets[i];
			    	newsIcons.add(fileName);
			    }
			} catch (IOException e) {
			    e.printStackTrace();
			}
		}
		return newsIcons instanceof TreeSet ? (TreeSet)((TreeSet)newsIcons).clone() : null;
	}
	
	/**
	 * Collapses runs of spaces to one, splits on single spaces and keeps the unique words in
	 * sorted order: "b  a b" gives {a, b}. A leading space adds an empty string, and an empty
	 * input gives a set holding "". Trailing spaces add nothing, because split drops trailing
	 * empty strings.
	 */
	public static Set splitToTreeSet(String str) {
		Set set = new TreeSet();
		while (str.contains("  ")){
			str = str.replace("  ", " ");
		}
		String[] split = str.split(" ");	
		for (int i=0;i<split.length;i++){
			set.add(split[i]);
		}
		
		return set;
	}
	/**
	 * Splits the same way as splitToTreeSet but into a HashSet, so iteration order is unspecified,
	 * and so is the word order joinWords produces from the set.
	 */
	public static Set splitToHashSet(String str) {
		Set set = new HashSet();
		while (str.contains("  ")){
			str = str.replace("  ", " ");
		}
		String[] split = str.split(" ");	
		for (int i=0;i<split.length;i++){
			set.add(split[i]);
		}
		
		return set;
	}
	
}
