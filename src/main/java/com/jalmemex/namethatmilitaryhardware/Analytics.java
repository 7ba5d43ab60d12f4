/*
 * Fetches quiz images, high-resolution images, news images and text data over the network. Each
 * download runs on its own thread, and the caller polls that thread until it ends or a timeout
 * expires. Image and text fetches prefer server 1 from the preferences. They switch to the listed
 * fallback servers while server 1's latest failure is newer than its latest success, except for a
 * random share of calls that still try server 1. The volatile timestamp fields are the shared
 * state recording each server's last success and failure. The class also supplies device
 * identifiers and country strings, and starts background threads that call flush().
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final public class Analytics {

	static  PrefsStore primaryPrefs;
	static  PrefsStore secondaryPrefs;
	static long lastFetchTime = 0;
	static Map cache = new TreeMap();
	static int maxSize = 1073741823;
	static int failCount = 0;
	static long lastWriteTime = 0;
	static String lastError = null;
	/**
	 * Millisecond timestamps of the last failed and last successful data fetch for each server
	 * number 1 to 4. Server 1 counts as down while its fail time is later than its ok time. The
	 * fields are volatile so a write from one downloading caller is visible to callers on other
	 * threads.
	 */
	static volatile long dataFailTime1 = 0; //below is to keep track of network performance
	static volatile long dataOkTime1 = 0; 
	static volatile long dataFailTime2 = 0; 
	static volatile long dataOkTime2 = 0; 
	static volatile long dataFailTime3 = 0; 
	static volatile long dataOkTime3 = 0; 
	static volatile long dataFailTime4 = 0; 
	static volatile long dataOkTime4 = 0; 
	/**
	 * Same fail/ok pairs for quiz images, read and written only by getRemoteQuizImage.
	 */
	static volatile long imageFailTime1 = 0; //below is to keep track of network performance
	static volatile long imageOkTime1 = 0; 
	static volatile long imageFailTime2 = 0; 
	static volatile long imageOkTime2 = 0; 
	static volatile long imageFailTime3 = 0; 
	static volatile long imageOkTime3 = 0; 
	static volatile long imageFailTime4 = 0; 
	static volatile long imageOkTime4 = 0; 	
	/**
	 * Same fail/ok pairs for high-resolution images, used only by getRemoteHighResImage.
	 */
	static volatile long highResFailTime1 = 0; //below is to keep track of network performance
	static volatile long highResOkTime1 = 0; 
	static volatile long highResFailTime2 = 0; 
	static volatile long highResOkTime2 = 0; 
	static volatile long highResFailTime3 = 0; 
	static volatile long highResOkTime3 = 0; 
	static volatile long highResFailTime4 = 0; 
	static volatile long highResOkTime4 = 0; 	

	
/**
 * Returns a decoded bitmap from the high-resolution image servers, or null if a fallback pass
 * finds none. The encoded count keeps the name from being URL-encoded twice: only the first call
 * (0) encodes it, and each retry passes a larger count.
 */
public static Bitmap getRemoteHighResImage(String remoteFileName, int timeOut, MyApp app, int encoded) {
	//  invoke with encoded=0, it will be encoded i recursive dive
	Bitmap result = null;
	Log.v("wtf","getRemoteQuizImage2 called remoteFileName:"+remoteFileName);
	// Encodes the name once, e.g. a space becomes "+", so the recursive retries receive the
	// already encoded name.
	if (encoded == 0) {
		try {
			remoteFileName = URLEncoder.encode(remoteFileName, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			Log.e("wtf", "url encode error in getRemoteHighResImage  for file " + remoteFileName);
			e.printStackTrace();
		}
	}
	
	String path1 = app.prefs.getString("highResImagePath1", "none");
	// Uses the fallback list only when server 1's last failure is newer than its last success, and
	// then on about 80% of calls. The other 20% retry server 1, which lets a recovered server 1
	// record a success again.
	if ((highResFailTime1 > highResOkTime1) && !(Math.random() < .20))  {
		Log.e("wtf", "in Server getRemoteHighResImage2, trying other image servers for  " + remoteFileName);
		String path2 = app.prefs.getString("highResImagePath2", "none");
		String path3 = app.prefs.getString("highResImagePath3", "none");
		String path4 = app.prefs.getString("highResImagePath4", "none");
		List possiblePaths = new ArrayList(4);
		possiblePaths.add(path2);
		possiblePaths.add(path3);
		possiblePaths.add(path4);
		// Server 1 goes last, so it is tried only after the fallbacks; servers set to "none" are
		// skipped.
		possiblePaths.add(path1);
		for (int i = 0; i < possiblePaths.size(); i++) {
			String thisPath = (String) possiblePaths.get(i);
			if (!thisPath.equals("none")) {
				result = downloadBitmap(thisPath + remoteFileName, 15000);
				// Maps list position to server number: position 0 gives 2, position 1 gives 3, and
				// position 3 (server 1) gives 1.
				int normalizedIndex = (i + 2) % 4;
				if (result != null) {
					if (normalizedIndex == 1) {
						highResOkTime1 = System.currentTimeMillis();
					} else if (normalizedIndex == 2) {
						highResOkTime2 = System.currentTimeMillis();
					} else if (normalizedIndex == 3) {
						highResOkTime3 = System.currentTimeMillis();
					} else if (normalizedIndex == 4) {
						highResOkTime4 = System.currentTimeMillis();
					}
					break;
				}
				if (normalizedIndex == 1) {
					highResFailTime1 = System.currentTimeMillis();
				} else if (normalizedIndex == 2) {
					highResFailTime2 = System.currentTimeMillis();
				} else if (normalizedIndex == 3) {
					highResFailTime3 = System.currentTimeMillis();
				} else if (normalizedIndex == 4) {
					highResFailTime4 = System.currentTimeMillis();
				}
			}
		}
		// Returns the first bitmap found, or null when no listed server delivered one.
		return result;
	}
	result = downloadBitmap(path1 + remoteFileName, 15000);
	if (result != null) {
		highResOkTime1 = System.currentTimeMillis();
		return result;
	} else {
		highResFailTime1 = System.currentTimeMillis();
		encoded = encoded + 1;
		// Server 1's fail time is now newer than its ok time, so the retry normally takes the
		// fallback branch.
		return getRemoteHighResImage(remoteFileName, 15000, app, encoded);
	}

}


/**
 * Same server selection as getRemoteHighResImage, but for quiz images. The URL is path + suffix +
 * encoded name, and the caller's timeout applies to each download.
 */
public static Bitmap getRemoteQuizImage(String remoteFileName, int timeOut, MyApp app, int encoded, String suffix) {
	//  invoke with encoded=0, it will be encoded i recursive dive
	Bitmap result = null;
	if (encoded == 0) {
		try {
			remoteFileName = URLEncoder.encode(remoteFileName, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			Log.e("wtf", "url encode error in getRemoteQuizImage  for file " + remoteFileName);
			e.printStackTrace();
		}
	}
	String path1 = app.prefs.getString("imagePath1", "none");
	// Same 80/20 choice between the fallbacks and server 1, using the quiz image timestamps.
	if ((imageFailTime1 > imageOkTime1) && !(Math.random() < .20))  {
		String path2 = app.prefs.getString("imagePath2", "none");
		String path3 = app.prefs.getString("imagePath3", "none");
		String path4 = app.prefs.getString("imagePath4", "none");
		List possiblePaths = new ArrayList(4);
		possiblePaths.add(path2);
		possiblePaths.add(path3);
		possiblePaths.add(path4);
		possiblePaths.add(path1);
		for (int i = 0; i < possiblePaths.size(); i++) {
			String thisPath = (String) possiblePaths.get(i);
			if (!thisPath.equals("none")) {
				result = downloadBitmap(thisPath + suffix + remoteFileName, timeOut);
				int normalizedIndex = (i + 2) % 4;
				if (result != null) {
					if (normalizedIndex == 1) {
						imageOkTime1 = System.currentTimeMillis();
					} else if (normalizedIndex == 2) {
						imageOkTime2 = System.currentTimeMillis();
					} else if (normalizedIndex == 3) {
						imageOkTime3 = System.currentTimeMillis();
					} else if (normalizedIndex == 4) {
						imageOkTime4 = System.currentTimeMillis();
					}
					break;
				}
				if (normalizedIndex == 1) {
					imageFailTime1 = System.currentTimeMillis();
				} else if (normalizedIndex == 2) {
					imageFailTime2 = System.currentTimeMillis();
				} else if (normalizedIndex == 3) {
					imageFailTime3 = System.currentTimeMillis();
				} else if (normalizedIndex == 4) {
					imageFailTime4 = System.currentTimeMillis();
				}
			}
		}
		return result;
	}
	result = downloadBitmap(path1 + suffix + remoteFileName, timeOut);
	if (result != null) {
		imageOkTime1 = System.currentTimeMillis();
		return result;
	} else {
		imageFailTime1 = System.currentTimeMillis();
		encoded = encoded + 1;
		return getRemoteQuizImage(remoteFileName, timeOut, app, encoded, suffix);
	}
}

/**
 * Downloads a news image from one of three server directories read from string resources, picking
 * one at random for each attempt. It makes up to four attempts of up to 7 seconds each and returns
 * null if all fail, so a call can block for roughly 28 seconds.
 */
public static Bitmap getRemoteNewsImage(String remoteFileName,  MyApp app) {

	Bitmap result = null;

		try {
			remoteFileName = URLEncoder.encode(remoteFileName, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			Log.e("wtf", "url encode error in getRemoteQuizImage  for file " + remoteFileName);
			e.printStackTrace();
		}

	String dir1 = app.getResources().getString(R.string.url_news_image_dir1);
	String dir2 = app.getResources().getString(R.string.url_news_image_dir2);
	String dir3 = app.getResources().getString(R.string.url_news_image_dir3);
	
	int attempt = 0;
	while(result == null && attempt < 4){
		//pick a random server
		double rand = Math.random();
		String base = "";
		// Splits [0,1) into thirds, e.g. rand 0.5 selects dir2; a retry may pick the same
		// directory again.
		if(rand < .3333){ base = dir1; } else if(rand < .6666){ base = dir2;
		} else{ base = dir3;
		}
			// Waits 20 ms before each retry, but not before the first attempt.
			if(attempt > 0) try { Thread.sleep(20);
			} catch (InterruptedException e) { e.printStackTrace();
			}
	 result = downloadBitmap(base + remoteFileName, 7000);
	 attempt++;
	}
	return result;
}


/**
 * Falls back to "1" when the secure setting returns null, so callers get a non-null id.
 */
public static String getAndroidId(Context context) {
	String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	if (androidId == null) androidId = "1";
	return androidId;
}


	/**
	 * Returns the text at remoteFileName from the data servers chosen for the build's market mode.
	 * It loops, retrying server 1, until some server answers, or returns "fail33" when a fallback
	 * pass fails on every listed server. The timeout applies to each single fetch.
	 */
	public static String getRemoteText(Context context, PrefsStore prefs, String remoteFileName, int timeOut) {
		String  result = "";
		while (true) {
			String dataPath1 = "";
			String dataPath2 = "";
			// The market mode picks which resource supplies the default for dataPath1 and
			// dataPath2; a value stored in the preferences takes precedence over that default.
			String mode = context.getResources().getString(R.string.mode_market);
			if (mode.equals("gplay") || mode.equals("gplay2") || mode.equals("screenshot")) {
				dataPath1 = prefs.getString("dataPath1", context.getResources().getString(R.string.default_gplay_data_path1));
			} else if (mode.equals("amazon")) {
				dataPath1 = prefs.getString("dataPath1", context.getResources().getString(R.string.default_amazon_data_path1));
			} else if (mode.equals("nook")) {
				dataPath1 = prefs.getString("dataPath1", context.getResources().getString(R.string.default_nook_data_path1));
			} else if (mode.equals("androidpit")) {
				dataPath1 = prefs.getString("dataPath1", context.getResources().getString(R.string.default_androidpit_data_path1));
			} else if (mode.equals("blackberry")) {
				dataPath1 = prefs.getString("dataPath1", context.getResources().getString(R.string.default_blackberry_data_path1));
			} else if (mode.equals("slideme")) {
				dataPath1 = prefs.getString("dataPath1", context.getResources().getString(R.string.default_slideme_data_path1));
			}
			// While server 1's last failure is newer than its last success, about 90% of passes go
			// to the fallbacks and 10% retry server 1.
			if ((dataFailTime1 > dataOkTime1) && !(Math.random() < .10))  {
				Log.e("wtf", "in Server, trying other data servers for  " + remoteFileName);
				if (mode.equals("gplay") || mode.equals("gplay2") || mode.equals("screenshot")) {
					dataPath2 = prefs.getString("dataPath2", context.getResources().getString(R.string.default_gplay_data_path2));
				} else if (mode.equals("amazon")) {
					dataPath2 = prefs.getString("dataPath2", context.getResources().getString(R.string.default_amazon_data_path2));
				} else if (mode.equals("nook")) {
					dataPath2 = prefs.getString("dataPath2", context.getResources().getString(R.string.default_nook_data_path2));
				} else if (mode.equals("androidpit")) {
					dataPath2 = prefs.getString("dataPath2", context.getResources().getString(R.string.default_androidpit_data_path2));
				} else if (mode.equals("blackberry")) {
					dataPath2 = prefs.getString("dataPath2", context.getResources().getString(R.string.default_blackberry_data_path2));
				} else if (mode.equals("slideme")) {
					dataPath2 = prefs.getString("dataPath2", context.getResources().getString(R.string.default_slideme_data_path2));
				}
				String dataPath3 = prefs.getString("dataPath3", "none");
				String dataPath4 = prefs.getString("dataPath4", "none");
				List possiblePaths = new ArrayList(4);
				possiblePaths.add(dataPath2);
				possiblePaths.add(dataPath3);
				possiblePaths.add(dataPath4);
				possiblePaths.add(dataPath1);
				for (int i = 0; i < possiblePaths.size(); i++) {
					String thisPath = (String) possiblePaths.get(i);
					if (!thisPath.equals("none")) {
						result = fetchText(thisPath + remoteFileName, timeOut);
						int normalizedIndex = (i + 2) % 4;
						// Success means neither the timeout nor the ioexception marker, as for
						// the primary below.
						if (!result.contains("killed_after_time_out") && !result.contains("ioexception")) {
							if (normalizedIndex == 1) {
								dataOkTime1 = System.currentTimeMillis();
							} else if (normalizedIndex == 2) {
								dataOkTime2 = System.currentTimeMillis();
							} else if (normalizedIndex == 3) {
								dataOkTime3 = System.currentTimeMillis();
							} else if (normalizedIndex == 4) {
								dataOkTime4 = System.currentTimeMillis();
							}
							return result;
						}
						if (normalizedIndex == 1) {
							dataFailTime1 = System.currentTimeMillis();
						} else if (normalizedIndex == 2) {
							dataFailTime2 = System.currentTimeMillis();
						} else if (normalizedIndex == 3) {
							dataFailTime3 = System.currentTimeMillis();
						} else if (normalizedIndex == 4) {
							dataFailTime4 = System.currentTimeMillis();
						}
					}
				}
				// Reached only when every server not set to "none" failed in this pass.
				return "fail33";
			}
			// Tries server 1. On failure the fail time is recorded and the loop starts another
			// pass, which then usually takes the fallback branch.
			result = fetchText(dataPath1 + remoteFileName, timeOut);
			if (!result.contains("killed_after_time_out") && !result.contains("ioexception")) {
				dataOkTime1 = System.currentTimeMillis();
				return result;
			} else {
				Log.e("wtf", "in Server, getRemoteText(), bad result:" + result + "  while trying to get " + remoteFileName);
				dataFailTime1 = System.currentTimeMillis();
			}
		}
	}

/**
 * Runs a UrlFetcher on a new thread and polls every 20 ms until it finishes or timeOut
 * milliseconds pass. It then returns the fetcher's result, or cancels a still-running fetch and
 * returns "killed_after_time_out". E.g. timeOut 5000 with a hung server yields the marker after
 * about 5 s.
 */
private static String fetchText(String urlStr, int timeOut) {
	StringBuilder result  = new StringBuilder();
	UrlFetcher fetcher = new UrlFetcher(urlStr);
	Thread t = new Thread(fetcher);
	t.start();
	long millis = System.currentTimeMillis();
	while ((System.currentTimeMillis() - millis) < timeOut && (t.isAlive())) {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	try {
		Thread.sleep(5); //short pause before checking the fetcher's state
	} catch (InterruptedException e) {
		e.printStackTrace();
	}
	if (t.isAlive()) {
		fetcher.cancel();
		result.append("killed_after_time_out");
	} else {
		result.append(fetcher.getResult());
	}
	return result.toString();	
}


	/**
	 * Synchronized, so the threads started by the send methods enter it one at a time.
	 */
	public synchronized static void flush() {
	}

	/**
	 * Starts a new thread that calls flush() and returns at once without waiting for it; sendStats
	 * and sendEvent below do the same.
	 */
	public static void sendTimedStats(final Context context, final PrefsStore prefs, final float scoreFloat, final String text) {
		(new Thread(new Runnable() {
			public void run() {
				flush();
			}
		})).start();
	}

	public static void sendStats(final Context context, final PrefsStore prefs, final String text) {
		(new Thread(new Runnable() {
			public void run() {
				flush();
			}
		})).start();
	}

	public static void sendEvent(final Context context, final String text) {
		(new Thread(new Runnable() {
			public void run() {
				flush();
			}
		})).start();
	}


	/**
	 * Uses the same start-and-poll scheme as fetchText, but for an ImageDownloader thread. It
	 * returns the downloader's bitmap if the thread finished within timeOut milliseconds,
	 * otherwise cancels it and returns null.
	 */
	private static Bitmap downloadBitmap(String url, int timeOut) {
		ImageDownloader imageDownloader = new ImageDownloader(url);
		imageDownloader.start();
		long millis = System.currentTimeMillis();
		while ((System.currentTimeMillis() - millis) < timeOut && (imageDownloader.isAlive())) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		try {
			Thread.sleep(5); //short pause before checking the downloader's state
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Bitmap result;
		if (imageDownloader.isAlive()) {
			imageDownloader.cancel();
			result = null;
			Log.w("wtf", "getRemoteImage22 killing remote image grabber");
		} else {
			result = imageDownloader.getBitmap();
		}
		return result;
	}
	
	/**
	 * Returns the country of the app's configured locale as a display name, not as a code.
	 */
	public static String getLocaleCountry(Context context) {
		return context.getResources().getConfiguration().locale.getDisplayCountry();
	}

	/**
	 * Returns the SIM provider's ISO country code as reported by TelephonyManager.
	 */
	public static String getSimCountry(Context context) {
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String devCountry = tManager.getSimCountryIso();
		return devCountry;
	}


}
