/*
 * Runs an endless background loop that keeps the app's preferences current and reports device
 * state. About once a minute it works out the active network, re-checks storage and, unless
 * roaming, starts worker threads that fetch remote config, news, share URLs and a
 * category/URL/image file. Each fetch first compares a remote hash and is spaced by separate
 * success and attempt timestamps. It also scans installed packages to decide whether a paid unlock
 * is present, and reads /etc/hosts once. The loop batches its own writes into one editor committed
 * per pass, while every worker thread opens and commits its own editors on app.prefs.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * A single long-lived thread. Callers start it once, then steer it with pause() and
 * resumeSession().
 */
public final class SessionTimer extends Thread {

	/**
	 * Shared application object through which all prefs, the tracker, saveTimesMap and system
	 * services are reached.
	 */
	MyApp app;
	/**
	 * Counts unpaused passes and drops back to 0 once it passes 1000. Tasks gated on loopCount > 0
	 * skip the first pass, and the hosts check waits for loopCount > 1.
	 */
	private int loopCount = 0;
	/**
	 * Set after the first checkHostsFile call so /etc/hosts is read at most once per thread
	 * lifetime.
	 */
	private boolean hostsChecked = false;
	private boolean initialized = false;
	/**
	 * Volatile because pause() and resumeSession() are called from other threads without taking
	 * the lock that run() holds, and the loop must still see the change.
	 */
	private volatile boolean paused = false;
	/**
	 * Starts at 0, so the once-a-minute block runs on the very first unpaused pass.
	 */
	private long lastNetworkCheck = 0;

	public SessionTimer(MyApp app) {
		this.app = app;
	}

	/**
	 * Reads all of /etc/hosts and counts its lines, then stores isRooted as true when there are
	 * more than 50 lines and false otherwise. When the stored reporting verbosities string
	 * contains the code 01, it sends the normalised text through Analytics.sendStats. If the file
	 * cannot be opened or read, the exception is only printed and isRooted keeps whatever value it
	 * had before.
	 */
	private void checkHostsFile() {
		int linesRead = 0;
		BufferedReader reader = null;
		StringBuilder str = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
			String line;
			while ((line = reader.readLine()) != null) {
				// Tabs become spaces and each pair of spaces is collapsed once in a single pass,
				// so "a\t\tb" becomes "a  b" and then "a b", while four spaces only shrink to two.
				line = line.replace("\t", " ").replace("  ", " ");
				str.append(line + "\n");
				linesRead++;
			}
			// The rule is line count only, so a 12-line file stores false and a 51-line file
			// stores true, whatever the lines contain.
			if (linesRead > 50) {
				app.prefs.edit().putBoolean("isRooted", true).commit();
			} else {
				app.prefs.edit().putBoolean("isRooted", false).commit();
			}

			if (app.prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("01")) {
				Analytics.sendStats(app, app.prefs, "host file: " + str.toString());
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached after both the normal and the caught-exception paths, so an opened reader is
		// closed either way.
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false for a null or empty prefix, so an empty configured prefix never matches. For
	 * example, signature "3082ab…" with prefix "3082" returns true, and with prefix "" returns
	 * false.
	 */
	private static boolean signatureHasPrefix(String signature, String prefix) {
		return prefix != null && prefix.length() > 0 && signature.startsWith(prefix);
	}

	/**
	 * Only stops the work block in run(). The thread keeps looping and sleeping until
	 * resumeSession() clears the flag.
	 */
	public final void pause() {
		paused = true;
	}

	public final void resumeSession() {
		paused = false;
	}

	/**
	 * Never returns. Each pass does its work only when not paused, commits the loop editor, then
	 * sleeps 7 s, or 18 s while the app reports itself paused.
	 */
	@Override
	public final synchronized void run() {
		while (true) {
			if (!paused) {
				// Keeps the counter bounded. Because it resets to 0, the loopCount > 0 tasks also
				// skip the pass that follows each reset.
				if (loopCount > 1000) loopCount = 0;

				// Collects the loop's own timestamps and network value. These are written only by
				// the commit near the end of the pass, so a later read within the same pass still
				// sees the old values.
				PrefsStore.PrefsEditor editor = app.prefs.edit();

				// Starts from the last stored network, so passes that skip the minute block still
				// apply the roaming gates below.
				String networkType = app.prefs.getString("network", "none");
				long now = System.currentTimeMillis();

				// only check your situation about once a minute
				if (System.currentTimeMillis() - lastNetworkCheck > 1000 * 60) {
					// Stamped at the start, so the minute is counted from when the check began,
					// not from when it ended.
					lastNetworkCheck = System.currentTimeMillis();

					// Reset so a network that has dropped since the last check is not carried
					// over.
					networkType = "none";

					// goal: figure out the best network we are currently connected via
					ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
					// Any connected WIFI entry sets "wifi". MOBILE only counts while the value is
					// still "none", giving "mobile", or "roaming" when isRoaming() is true. For
					// example, connected MOBILE (not roaming) then connected WIFI gives "mobile"
					// and then "wifi", and WIFI first stays "wifi".
					for (NetworkInfo netInfo : cm.getAllNetworkInfo()) {
						if (netInfo.getTypeName().equalsIgnoreCase("WIFI") && netInfo.isConnected()) {
							networkType = "wifi";
						}
						if (netInfo.getTypeName().equalsIgnoreCase("MOBILE") && netInfo.isConnected() && networkType.equals("none")) {
							networkType = "roaming";
							if (!netInfo.isRoaming()) networkType = "mobile";
						}
					}

					// check the external / internal storage settings, an SD card can be removed without rebooting
					boolean changed = StorageHelper.updateStorageSettings(app.prefs);
					// When the storage settings changed, the tracker database is rebuilt
					// asynchronously so it matches the storage now available.
					if (changed) app.getTracker().rebuildDatabaseAsync();

					if (!networkType.equals("roaming")) { // don't pull in extra stuff like news, cats and urls, images, config when roaming

						// A fetch needs both timers expired: success time plus the success
						// interval (default 90000 ms), and attempt time plus the attempt interval
						// (default 60000 ms). For example, a success 100 s ago and an attempt 70 s
						// ago start a fetch, while an attempt 30 s ago waits.
						if (app.prefs.getLong("timeOfConfigUpdateSuccess") + app.prefs.getInt(AppHelper.configIntervalSuccessKey, 90000) < now) {
							if (app.prefs.getLong("timeOfConfigUpdateAttempt") + app.prefs.getInt(AppHelper.configIntervalAttemptKey, 60000) < now) {

								// The attempt is stamped before the thread starts, so passes over
								// the next interval do not start another fetch while this one runs
								// or after it fails.
								editor.putLong("timeOfConfigUpdateAttempt", now);
								// first download the hash
								new Thread(new Runnable() {
									public void run() {
										boolean shouldDownloadNewConfig = true;
										// at the end, update the shared prefs
										int newConfigHash = Integer.MIN_VALUE / 4;
										String contents = Analytics.getRemoteText(app, app.prefs, "config3_hash", 3500).trim().replace("\n", "");
										// An empty reply or a non-numeric reply leaves the
										// sentinel and forces a full download. Only an equal hash
										// skips the download and records success at once.
										if (contents.length() > 0) {
											try {
												newConfigHash = Integer.valueOf(contents);
												if (newConfigHash == app.prefs.getInt("configHash", Integer.MIN_VALUE / 2)) {
													shouldDownloadNewConfig = false;
													app.prefs.edit().putLong("timeOfConfigUpdateSuccess", System.currentTimeMillis()).commit(); // they were equal
												}
											} catch (Exception ee) {
											}
										}

										if (shouldDownloadNewConfig) {
											// Replies shorter than 100 characters are ignored and
											// nothing is recorded, so the attempt interval alone
											// governs the retry.
											String servedStr = Analytics.getRemoteText(app, app.prefs, "config3.txt", 5500);
											if (servedStr.length() >= 100) {
												try {

													// Two editors are used so that nothing parsed is
													// kept unless the final dataPath check passes. Some
													// keys go to editor and the rest to configEditor.
													PrefsStore.PrefsEditor editor = app.prefs.edit();
													PrefsStore.PrefsEditor configEditor = app.prefs.edit();


													// Lines are trimmed, and any line of 3 characters or
													// fewer, or starting with #, is skipped. A later
													// line with the same key overwrites an earlier one
													// in the editor.
													String[] vals = servedStr.split("\n");
													for (int i = 0; i < vals.length; i++) {
														String line = vals[i].trim();
														if (line.length() > 3 && !line.startsWith("#")) {

															// Keys are matched by startsWith in this fixed
															// order, and each line takes only the first branch
															// that matches.
															if (line.startsWith("admob_perc:")) {
																// A value that does not parse as a number throws
																// NumberFormatException. The outer catch then drops
																// the whole parse, and neither editor is committed.
																configEditor.putFloat("admob_perc", Float.valueOf(line.replace("admob_perc:", "")));
															} else if (line.startsWith("mopub_perc:")) {
																configEditor.putFloat("mopub_perc", Float.valueOf(line.replace("mopub_perc:", "")));

																// score coefficients
															} else if (line.startsWith("score_k1:")) {
																configEditor.putFloat("score_k1", Float.parseFloat(line.replace("score_k1:", "")));
															} else if (line.startsWith("score_k2:")) {
																configEditor.putFloat("score_k2", Float.parseFloat(line.replace("score_k2:", "")));
															} else if (line.startsWith("score_k3:")) {
																configEditor.putFloat("score_k3", Float.parseFloat(line.replace("score_k3:", "")));
															} else if (line.startsWith("score_k4:")) {
																configEditor.putFloat("score_k4", Float.parseFloat(line.replace("score_k4:", "")));

															} else if (line.startsWith(AppHelper.newsIntervalSuccessKey)) {
																// For interval keys the whole line is handed to
																// AppHelper.parseIntervalMillis, which extracts the
																// number of milliseconds from it.
																int timeToWaitBetweenNewsDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.newsIntervalSuccessKey, timeToWaitBetweenNewsDownloads);
															} else if (line.startsWith(AppHelper.newsIntervalAttemptKey)) {
																int timeToWaitBetweenNewsDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.newsIntervalAttemptKey, timeToWaitBetweenNewsDownloads);

															} else if (line.startsWith(AppHelper.configIntervalSuccessKey)) {
																int timeToWaitBetweenConfigDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.configIntervalSuccessKey, timeToWaitBetweenConfigDownloads);
															} else if (line.startsWith(AppHelper.configIntervalAttemptKey)) {
																int timeToWaitBetweenConfigDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.configIntervalAttemptKey, timeToWaitBetweenConfigDownloads);

															} else if (line.startsWith(AppHelper.installedAppsIntervalKey)) {
																int timeToWaitBetweenInstallDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.installedAppsIntervalKey, timeToWaitBetweenInstallDownloads);

															} else if (line.startsWith(AppHelper.shareIntervalSuccessKey)) {
																int timeToWaitBetweenShareDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.shareIntervalSuccessKey, timeToWaitBetweenShareDownloads);
															} else if (line.startsWith(AppHelper.shareIntervalAttemptKey)) {
																int timeToWaitBetweenShareDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.shareIntervalAttemptKey, timeToWaitBetweenShareDownloads);

															} else if (line.startsWith(AppHelper.catsIntervalSuccessKey)) {
																int timeToWaitBetweenCatsDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.catsIntervalSuccessKey, timeToWaitBetweenCatsDownloads);
															} else if (line.startsWith(AppHelper.catsIntervalAttemptKey)) {
																int timeToWaitBetweenCatsDownloads = AppHelper.parseIntervalMillis(line);
																configEditor.putInt(AppHelper.catsIntervalAttemptKey, timeToWaitBetweenCatsDownloads);

															} else if (line.startsWith("showNews")) {
																// Spaces are removed and the text after the first
																// colon is lowercased. "showNews: Yes" gives "yes"
																// and stores true, while any value other than true,
																// yes, false or no leaves the stored flag as it was.
																line = line.replace(" ", "");
																int colon = line.indexOf(":");
																line = line.substring(colon + 1).toLowerCase(Locale.US);
																if (line.equals("true") || line.equals("yes")) {
																	configEditor.putBoolean("showNews", true);
																} else if (line.equals("false") || line.equals("no")) {
																	configEditor.putBoolean("showNews", false);
																}
															} else if (line.startsWith("newsRefreshRate")) {
																int newsRefreshRate = AppHelper.parseIntervalMillis(line);
																configEditor.putInt("newsRefreshRate", newsRefreshRate);

															} else if (line.startsWith("vert0_perc:")) {
																float vert0_perc = Float.parseFloat(line.replace("vert0_perc:", ""));
																configEditor.putFloat("vert0_perc", vert0_perc);
															} else if (line.startsWith("vert1_perc")) {
																float vert1_perc = Float.parseFloat(line.replace("vert1_perc:", ""));
																configEditor.putFloat("vert1_perc", vert1_perc);
															} else if (line.startsWith("vert2_perc")) {
																float vert2_perc = Float.parseFloat(line.replace("vert2_perc:", ""));
																configEditor.putFloat("vert2_perc", vert2_perc);
															} else if (line.startsWith("vert3_perc")) {
																float vert3_perc = Float.parseFloat(line.replace("vert3_perc:", ""));
																configEditor.putFloat("vert3_perc", vert3_perc);
															} else if (line.startsWith("horiz0_perc")) {
																float horiz0_perc = Float.parseFloat(line.replace("horiz0_perc:", ""));
																configEditor.putFloat("horiz0_perc", horiz0_perc);
															} else if (line.startsWith("horiz1_perc")) {
																float horiz1_perc = Float.parseFloat(line.replace("horiz1_perc:", ""));
																configEditor.putFloat("horiz1_perc", horiz1_perc);
															} else if (line.startsWith("horiz2_perc")) {
																float horiz2_perc = Float.parseFloat(line.replace("horiz2_perc:", ""));
																configEditor.putFloat("horiz2_perc", horiz2_perc);

															} else if (line.startsWith("imagePath1")) {
																// Path values use a double colon:
																// "imagePath1::a/b.png" stores "a/b.png". The
																// literal none keeps the previously stored path.
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("imagePath1", val);
															} else if (line.startsWith("imagePath2")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("imagePath2", val);
															} else if (line.startsWith("imagePath3")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("imagePath3", val);
															} else if (line.startsWith("imagePath4")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("imagePath4", val);

															} else if (line.startsWith("highResImagePath1")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("highResImagePath1", val);
															} else if (line.startsWith("highResImagePath2")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("highResImagePath2", val);
															} else if (line.startsWith("highResImagePath3")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("highResImagePath3", val);
															} else if (line.startsWith("highResImagePath4")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("highResImagePath4", val);

															} else if (line.startsWith("dataPath1")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("dataPath1", val);
															} else if (line.startsWith("dataPath2")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("dataPath2", val);
															} else if (line.startsWith("dataPath3")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("dataPath3", val);
															} else if (line.startsWith("dataPath4")) {
																String val = line.substring(line.indexOf("::") + 2);
																if (!val.equals("none")) configEditor.putString("dataPath4", val);

															} else if (line.startsWith(AppHelper.imageDownloadSleepTimeKey)) {
																// The integer is everything after the first colon,
																// parsed without trimming, so "key: 5" with a space
																// throws and aborts the parse.
																int colon = line.indexOf(":");
																int imageSleep = Integer.parseInt(line.substring(colon + 1));
																configEditor.putInt(AppHelper.imageDownloadSleepTimeKey, imageSleep);

															} else if (line.startsWith("appbrain_open_perc1")) {
																int colon = line.indexOf(":");
																float open_perc1 = Float.parseFloat(line.substring(colon + 1));
																configEditor.putFloat("appbrain_open_perc1", open_perc1);
															} else if (line.startsWith("appbrain_open_perc2")) {
																int colon = line.indexOf(":");
																float open_perc2 = Float.parseFloat(line.substring(colon + 1));
																configEditor.putFloat("appbrain_open_perc2", open_perc2);
															} else if (line.startsWith("appbrain_close_perc1")) {
																int colon = line.indexOf(":");
																float close_perc1 = Float.parseFloat(line.substring(colon + 1));
																configEditor.putFloat("appbrain_close_perc1", close_perc1);
															} else if (line.startsWith("appbrain_close_perc2")) {
																int colon = line.indexOf(":");
																float close_perc2 = Float.parseFloat(line.substring(colon + 1));
																configEditor.putFloat("appbrain_close_perc2", close_perc2);
															} else if (line.startsWith("min_time_between_appbrain_show1")) {
																int time = AppHelper.parseIntervalMillis(line);
																configEditor.putInt("min_time_between_appbrain_show1", time);
															} else if (line.startsWith("min_time_between_appbrain_show2")) {
																int time = AppHelper.parseIntervalMillis(line);
																configEditor.putInt("min_time_between_appbrain_show2", time);

															} else if (line.startsWith("sizeToFlush")) {
																int colon = line.indexOf(":");
																int sizeToFlush = Integer.valueOf(line.substring(colon + 1));
																// Stored through editor rather than configEditor.
																// Both editors commit under the same dataPath
																// condition, so they are saved together or not at
																// all.
																editor.putInt("sizeToFlush", sizeToFlush);

															} else if (line.startsWith("reporting_verbosities:")) {
																int colon = line.indexOf(":");
																String reportingVerbosities = line.substring(colon + 1);
																editor.putString(AppHelper.reportingVerbositiesKey, reportingVerbosities);

															} else if (line.startsWith("unlockPackage1:")) {
																// replace removes every copy of the key text, not
																// only the leading one. A value of none keeps the
																// stored package name.
																String packageName1 = line.replace("unlockPackage1:", "");
																if (!packageName1.equals("none")) configEditor.putString("unlockPackage1", packageName1);
															} else if (line.startsWith("unlockPackage2:")) {
																String packageName2 = line.replace("unlockPackage2:", "");
																if (!packageName2.equals("none")) configEditor.putString("unlockPackage2", packageName2);
															} else if (line.startsWith("unlockPackage3:")) {
																String packageName3 = line.replace("unlockPackage3:", "");
																if (!packageName3.equals("none")) configEditor.putString("unlockPackage3", packageName3);
															} else if (line.startsWith("unlockPackage4:")) {
																String packageName4 = line.replace("unlockPackage4:", "");
																if (!packageName4.equals("none")) configEditor.putString("unlockPackage4", packageName4);

															} else if (line.startsWith("signaturePrefix1:")) {
																String signaturePrefix1 = line.replace("signaturePrefix1:", "");
																if (!signaturePrefix1.equals("none")) configEditor.putString("signaturePrefix1", signaturePrefix1);
															} else if (line.startsWith("signaturePrefix2:")) {
																String signaturePrefix2 = line.replace("signaturePrefix2:", "");
																if (!signaturePrefix2.equals("none")) configEditor.putString("signaturePrefix2", signaturePrefix2);
															} else if (line.startsWith("signaturePrefix3:")) {
																String signaturePrefix3 = line.replace("signaturePrefix3:", "");
																if (!signaturePrefix3.equals("none")) configEditor.putString("signaturePrefix3", signaturePrefix3);
															} else if (line.startsWith("signaturePrefix4:")) {
																String signaturePrefix4 = line.replace("signaturePrefix4:", "");
																if (!signaturePrefix4.equals("none")) configEditor.putString("signaturePrefix4", signaturePrefix4);

															} else if (line.startsWith("tokensToIgnore:")) {
																line = line.replace("tokensToIgnore:", "");
																// Lowercased with the default locale, unlike
																// showNews, which uses Locale.US.
																line = line.toLowerCase();
																editor.putString("tokensToIgnore", line);


															} else if (line.startsWith("leadboltId:")) {
																line = line.replace("leadboltId:", "");
																editor.putString("leadboltId", line);
															} else if (line.startsWith("appnextId:")) {
																line = line.replace("appnextId:", "");
																editor.putString("appnextId", line);
															} else if (line.startsWith("tapjoyId:")) {
																line = line.replace("tapjoyId:", "");
																editor.putString("tapjoyId", line);
															} else if (line.startsWith("appbrain_perc:")) {
																line = line.replace("appbrain_perc:", "");
																editor.putFloat("appbrain_perc", Float.valueOf(line));
															} else if (line.startsWith("leadbolt_perc:")) {
																line = line.replace("leadbolt_perc:", "");
																editor.putFloat("leadbolt_perc", Float.valueOf(line));
															} else if (line.startsWith("appnext_perc:")) {
																line = line.replace("appnext_perc:", "");
																editor.putFloat("appnext_perc", Float.valueOf(line));
															} else if (line.startsWith("mobilecore_perc:")) {
																line = line.replace("mobilecore_perc:", "");
																editor.putFloat("mobilecore_perc", Float.valueOf(line));

															} else if (line.startsWith("numPaidAppsExp:")) {
																line = line.replace("numPaidAppsExp:", "");
																editor.putFloat("numPaidAppsExp", Float.valueOf(line));
															}
														}
													}

													// Nothing parsed is saved unless the reply contains
													// "dataPath". Without it, success is not stamped, so
													// the fetch repeats once the attempt interval
													// passes. The hash and success time commit before
													// the config values.
													if (servedStr.contains("dataPath")) {
														// The stored hash is replaced only when a real
														// remote hash was parsed, so the sentinel is never
														// saved.
														if (newConfigHash != Integer.MIN_VALUE / 4) editor.putInt("configHash", newConfigHash);
														editor.putLong("timeOfConfigUpdateSuccess", System.currentTimeMillis());
														editor.commit();
														configEditor.commit();
													}
												} catch (Exception e) {
													e.printStackTrace();
													Log.v("wtf", "try / catch failed in updateConfig servedStr:" + servedStr);
													Analytics.sendTimedStats(app, app.prefs, 0.25f, "try / catch failed in update Config servedStr:" + servedStr);
												}
											}
										}
									}
								}).start();
							}
						}
						try {
							// Brief pause between starting the config worker and checking the news
							// timers.
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// now's a good time to update news?
						if (app.prefs.getLong("timeOfNewsUpdateSuccess") + app.prefs.getInt(AppHelper.newsIntervalSuccessKey, 86400000) < now) {
							if (app.prefs.getLong("timeOfNewsUpdateAttempt") + app.prefs.getInt(AppHelper.newsIntervalAttemptKey, 86400000) < now) {

								editor.putLong("timeOfNewsUpdateAttempt", now);
								new Thread(new Runnable() {
									public void run() {
										boolean shouldDownloadNewNews = true;

										// at the end, update the shared prefs
										int newNewsHash = Integer.MIN_VALUE / 4;
										String contents = Analytics.getRemoteText(app, app.prefs, "news_hash", 3500).trim().replace("\n", "");
										if (contents.length() > 0) {
											try {
												newNewsHash = Integer.valueOf(contents);
												int currentHash = app.prefs.getInt("newsHash", Integer.MIN_VALUE / 2);
												if (newNewsHash == currentHash) {
													shouldDownloadNewNews = false;
													app.prefs.edit().putLong("timeOfNewsUpdateSuccess", System.currentTimeMillis()).commit(); // they were equal
												}
											} catch (Exception ee) {
											}
										}

										if (shouldDownloadNewNews) {
											String servedStr = Analytics.getRemoteText(app, app.prefs, "news.txt", 4500);
											// The reply must be at least 80 characters and must
											// not be the literal text "ioexception".
											if (servedStr.length() >= 80 && !servedStr.equals("ioexception")) {
												try {
													String[] vals = servedStr.split("\n");
													// A news line is valid with exactly 4 "::" pairs, or
													// with 5 when it also contains "lang!=en".
													int numberOfColonPairsToBeValidLine = 4;

													StringBuilder realNewsStr = new StringBuilder(servedStr.length());

													boolean validLineFound = false;
													for (int i = 0; i < vals.length; i++) {
														String line = vals[i].trim();
														if (line.length() > 1 && !line.startsWith("#")) {

															int count = 0;
															// Pairs are counted at every position, so they
															// overlap: "a::b::c::d::e" counts 4, while ":::"
															// counts as 2.
															for (int j = 1; j < line.length(); j++) {
																char c = line.charAt(j);
																if (c == ':' && line.charAt(j - 1) == ':') count++;
															}

															if (count == numberOfColonPairsToBeValidLine) {
																line += "\n";
																realNewsStr.append(line);
																validLineFound = true;
															} else if (count == numberOfColonPairsToBeValidLine + 1 && line.contains("lang!=en")) {
																line += "\n";
																realNewsStr.append(line);
																validLineFound = true;
															}
														}
													}

													// When no line passes, the stored news and hash stay
													// as they were and no success is recorded.
													if (validLineFound) { // at least 1 line was valid
														PrefsStore.PrefsEditor editor = app.prefs.edit();
														// The news text is committed before the hash and
														// success time, so a failure in between leaves the
														// old hash and the fetch is retried.
														editor.putString("news", realNewsStr.toString());
														editor.commit();

														editor = app.prefs.edit();
														if (newNewsHash != Integer.MIN_VALUE / 4) editor.putInt("newsHash", newNewsHash);
														editor.putLong("timeOfNewsUpdateSuccess", System.currentTimeMillis());
														editor.commit();
													}
												} catch (Exception e) {
													Analytics.sendTimedStats(app, app.prefs, 0.25f, "try / catch failed in update news   servedStr:" + servedStr);
												}
											}
										}
									}
								}).start();
							}
						}
					}


					// Runs in the minute block whatever the network, using an interval that
					// defaults to 24 h. The timestamp goes to the loop editor before the scan
					// thread starts.
					if (app.prefs.getLong("timeOfInstalledAppsUpdate") + app.prefs.getInt(AppHelper.installedAppsIntervalKey, 86400000) < now) {
						editor.putLong("timeOfInstalledAppsUpdate", now);
						new Thread(new Runnable() {
							public void run() {

								// wait a little for the unlock package names from the server config
								if (app.marketMode.equals("gplay") || app.marketMode.equals("gplay2")) {
									// Sleeps 300 ms per round, up to 11 rounds (about 3.3 s),
									// while unlockPackage1 still has its default. Once the value
									// appears, the remaining rounds skip the sleep.
									for (int k = 0; k <= 10; k++) {
										if (app.prefs.getString("unlockPackage1", "xyz").equals("xyz")) { // not loaded from the server yet to check against
											try {
												Thread.sleep(300);
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								}

								String oldCurrentPackageList = app.prefs.getString("currentInstalledPackagesStr", "");
								Set<String> newCurrentInstalledPackages = new TreeSet<String>();

								String oldAllTimeInstalledPackagesStr = app.prefs.getString("allTimeInstalledPackagesStr", "");
								// The all-time set is rebuilt from the stored joined string and
								// only grows, apart from the reset below.
								Set<String> allTimeInstalledPackages = AppHelper.splitToTreeSet(oldAllTimeInstalledPackagesStr);

								// sanity check that all previous elements were hashed!
								boolean foundInvalid = false;
								for (String s : allTimeInstalledPackages) {
									// String.valueOf of an int hashCode is at most 11 characters
									// ("-2147483648"), so any longer entry means the set holds
									// something other than hashes, and the whole set is cleared.
									if (s.length() > 11) foundInvalid = true;
								}
								if (foundInvalid) allTimeInstalledPackages.clear();

								Set<String> hashedPackages = new TreeSet<String>();

								PackageManager pm = app.getPackageManager();
								List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);


								boolean doIHaveKey = false;

								// XXXXX marks an unlock package that the server config never
								// supplied.
								String myPackageName1 = app.prefs.getString("unlockPackage1", "XXXXX");
								String myPackageName2 = app.prefs.getString("unlockPackage2", "XXXXX");
								String myPackageName3 = app.prefs.getString("unlockPackage3", "XXXXX");
								String myPackageName4 = app.prefs.getString("unlockPackage4", "XXXXX");

								final String gplayPK = app.getResources().getString(R.string.gplay_key);


								for (ApplicationInfo applicationInfo : packages) {
									hashedPackages.add(String.valueOf(applicationInfo.packageName.hashCode()));

									try {
										// Looked up again with signatures. A package removed since
										// the list was taken throws NameNotFoundException and is
										// skipped.
										PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, PackageManager.GET_SIGNATURES);
										int i = packageInfo.packageName.hashCode();
										newCurrentInstalledPackages.add(String.valueOf(i));
										allTimeInstalledPackages.add(String.valueOf(i));

										// an unlock package counts only when its signature starts with the configured prefix
										if (myPackageName1.equals("XXXXX") && packageInfo.packageName.equals(gplayPK)) {
											doIHaveKey = true;
										} else if (packageInfo.packageName.equals(myPackageName1)) {
											String signature = packageInfo.signatures[0].toCharsString().toString();
											if (signatureHasPrefix(signature, app.prefs.getString("signaturePrefix1", "zzzzzzz"))) {
												doIHaveKey = true;
											}

										} else if (packageInfo.packageName.equals(myPackageName2)) {
											String signature = packageInfo.signatures[0].toCharsString().toString();
											if (signatureHasPrefix(signature, app.prefs.getString("signaturePrefix2", "zzzzzzz"))) {
												doIHaveKey = true;
											}
										} else if (packageInfo.packageName.equals(myPackageName3)) {
											String signature = packageInfo.signatures[0].toCharsString().toString();
											if (signatureHasPrefix(signature, app.prefs.getString("signaturePrefix3", "zzzzzzz"))) {
												doIHaveKey = true;
											}
										} else if (packageInfo.packageName.equals(myPackageName4)) {
											String signature = packageInfo.signatures[0].toCharsString().toString();
											if (signatureHasPrefix(signature, app.prefs.getString("signaturePrefix4", "zzzzzzz"))) {
												doIHaveKey = true;
											}

										}
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
									}
								}

								// The app count key is reset to 0 on every scan.
								app.prefs.edit().putInt(AppHelper.myAppCountKey, 0).commit();

								// On the first scan that finds the key, the app is marked paid,
								// news is hidden and timeOfNewsMin is stamped. The result is then
								// flushed straight away.
								if (doIHaveKey && !app.prefs.getBoolean(AppHelper.isPaidVersionKey, false)) { // just found out paid version
									PrefsStore.PrefsEditor newsEditor = app.prefs.edit();
									newsEditor.putBoolean(AppHelper.isPaidVersionKey, true);
									newsEditor.putBoolean("newsIsShowing", false);
									newsEditor.putLong("timeOfNewsMin", System.currentTimeMillis());
									newsEditor.commit();
									app.prefs.flush();
								}
								// The paid flag is removed only when no key was found, the gift
								// flag is off, marketMode is one of the two listed values, the app
								// was paid before and the device is not a test device.
								if (!doIHaveKey) {
									if (!app.prefs.getBoolean(AppHelper.isGiftVersionKey, false)) {
										if (app.marketMode.equals("gplay") || app.marketMode.equals("gplay2")) {
											if (app.prefs.getBoolean(AppHelper.isPaidVersionKey, false)) { // had the key before
												if (!app.prefs.getBoolean("isTestDevice", false)) { // don't remove the key from a test device
													Analytics.sendTimedStats(app, app.prefs, 0.15f, "revoking key!");
													app.prefs.edit().putBoolean(AppHelper.isPaidVersionKey, false).commit();
													app.prefs.edit().putBoolean("newsIsShowing", true).commit();
												}
											}
										}
									}
								} else { // i have key, report it now and then
									if (app.prefs.getString("reportingVerbosities", "").contains("18")) {
										// Reports are throttled by a counter that grows only when
										// a report is sent. The first is sent at once, then with a
										// 9% chance per scan while the counter is under 5, 2%
										// under 25, and 1% after that. For example, the counter
										// stays at 3 until a 9% draw succeeds.
										int numTimesHasKeySent = app.prefs.getInt("numTimesHasKeySent", 0);
										if (numTimesHasKeySent == 0) {
											Analytics.sendTimedStats(app, app.prefs, 0.15f, "has key");
											app.prefs.edit().putInt("numTimesHasKeySent", ++numTimesHasKeySent).commit();
										} else if (numTimesHasKeySent < 5) {
											if (Math.random() < 0.09) {
												Analytics.sendTimedStats(app, app.prefs, 1.0f, "has key");
												app.prefs.edit().putInt("numTimesHasKeySent", ++numTimesHasKeySent).commit();
											}
										} else if (numTimesHasKeySent < 25) {
											if (Math.random() < 0.02) {
												Analytics.sendTimedStats(app, app.prefs, 1.0f, "has key");
												app.prefs.edit().putInt("numTimesHasKeySent", ++numTimesHasKeySent).commit();
											}
										} else {
											if (Math.random() < 0.01) {
												Analytics.sendTimedStats(app, app.prefs, 1.0f, "has key");
												app.prefs.edit().putInt("numTimesHasKeySent", ++numTimesHasKeySent).commit();
											}
										}
									}
								}

								// only write back if data is changed
								PrefsStore.PrefsEditor editor = app.prefs.edit();
								// The joined strings are compared with the stored ones, so the
								// editor commits only when a list really changed.
								boolean shouldCommit = false;

								String newCurrentListString = AppHelper.joinWords(newCurrentInstalledPackages);
								if (!newCurrentListString.equals(oldCurrentPackageList)) {
									editor.putString("currentInstalledPackagesStr", newCurrentListString);
									shouldCommit = true;
								}

								String newAllTimeListString  = AppHelper.joinWords(allTimeInstalledPackages);
								if (!newAllTimeListString.equals(oldAllTimeInstalledPackagesStr)) {
									editor.putString("allTimeInstalledPackagesStr", newAllTimeListString);
									shouldCommit = true;
								}

								if (shouldCommit) editor.commit();
							}
						}).start();

						try {
							// Gives the scan thread a head start before the loop continues.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// From the second pass on, and only when the verbosity string contains the
					// code 17, a device summary is sent at most every 6 hours (21,600,000 ms).
					if (loopCount > 0) {
						if (app.prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("17")) {
							long timeSinceLastSent = app.prefs.getLong("lastTimeSentFreeSpace");
							timeSinceLastSent = System.currentTimeMillis() - timeSinceLastSent;
							if (timeSinceLastSent > 1000 * 60 * 60 * 6) {
								int numImagesOnSd = app.getTracker().getDatabase().markedCount();
								int numImagesOnInternal = app.getTracker().getDatabase().unseenCount();
								int totalImagesOnDevice = app.getTracker().getDatabase().totalCount();

								StringBuilder str = new StringBuilder(256);
								str.append("didHash:" + app.prefs.getString("didHash", ""));
								str.append(" free internal space:" + ((int) app.prefs.getFloat(AppHelper.freeInternalMegsKey, -1)));
								str.append(" free external space:" + ((int) app.prefs.getFloat(AppHelper.freeExternalMegsKey, -1)));
								str.append(" isRooted:" + app.prefs.getBoolean("isRooted", false));
								str.append(" numImagesOnSd:" + numImagesOnSd);
								str.append(" numImagesOnInternal:" + numImagesOnInternal);
								str.append(" totalImagesOnDevice:" + totalImagesOnDevice);
								str.append(" languageSetting:" + app.prefs.getString("language", "none"));
								str.append(" networkType:" + networkType);
								str.append(" deviceType:" + Build.MANUFACTURER + " " + Build.MODEL);
								str.append(" display:" + Build.DISPLAY);
								str.append(" screen w:" + app.prefs.getInt("width", -1) + " h:" + app.prefs.getInt("height", -1));
								str.append(" ");
								str.append(" sdCard readable:" + app.prefs.getBoolean(AppHelper.sdCardReadableKey, false));
								str.append(" sdCard writeable:" + app.prefs.getBoolean(AppHelper.sdCardWriteableKey, false));

								Analytics.sendTimedStats(app, app.prefs, 0.52f, str.toString());

								String nonUniqueDid = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
								// Settings.Secure can return null for ANDROID_ID, so "1" is sent
								// instead.
								if (nonUniqueDid == null) nonUniqueDid = "1";
								Analytics.sendTimedStats(app, app.prefs, 0.52f, "nonUniqueDid:" + nonUniqueDid);

								// Written to the loop editor, so the 6-hour timer restarts only
								// when the end-of-pass commit runs.
								editor.putLong("lastTimeSentFreeSpace", System.currentTimeMillis());
							}

						}
					}
					// The change is reported once. The next pass reads the new value back from
					// prefs and finds nothing to report.
					if (!app.prefs.getString("network", "none").equals(networkType)) { // only notify once of this change
						editor.putString("network", networkType);
						Analytics.sendStats(app, app.prefs, "changed networkType:" + networkType);
					}


					// Keys are times in milliseconds. Those more than an hour old are collected
					// first and removed afterwards, so the key set is not changed while it is
					// being iterated.
					List<Long> toDelete = new LinkedList<Long>();
					long curTime = System.currentTimeMillis();
					for (Long key:app.saveTimesMap.keySet()) {
						if (curTime - key > 1000 * 60 * 60) { // time is 1 hour or more ago
							toDelete.add(key);
						}
					}
					for (Long key: toDelete) {
						app.saveTimesMap.remove(key);
					}
					// Flushes app prefs, waits 500 ms, then flushes the analytics prefs, once per
					// minute block.
					app.prefs.flush();

					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Analytics.primaryPrefs.flush();
				}

				// Unlike config and news, this fetch is checked on every pass after the first, not
				// only in the minute block, but it is still gated by its two timers.
				if (loopCount > 0) {

					// only update cats and urls and images if you're on wifi or mobile (not roaming)
					if (!networkType.equals("roaming")) {

						if (app.prefs.getLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess") + app.prefs.getInt(AppHelper.catsIntervalSuccessKey, 86400000) < now) {
							if (app.prefs.getLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt") + app.prefs.getInt(AppHelper.catsIntervalAttemptKey, 86400000) < now) {
								// The attempt is stamped even in screenshot mode, so in that mode
								// the timers advance while no download happens.
								editor.putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalAttempt", now);
								if (!app.isScreenshotMode) {
									new Thread(new Runnable() {
										public void run() {
											boolean shouldDownloadCatsAndUrls = true;

											// at the end, update the shared prefs
											int newCatsHash = Integer.MIN_VALUE / 4;
											String newCatsHashStr = Analytics.getRemoteText(app, app.prefs, "cats_and_urls_and_images_hash", 5500).trim().replace("\n", "");
											try {
												// No length check is made here. An empty or failed
												// reply makes Integer.valueOf throw, which is
												// caught, and the full download goes ahead.
												newCatsHash = Integer.valueOf(newCatsHashStr);
												if (newCatsHash == app.prefs.getInt("catsHash", Integer.MIN_VALUE / 2)) {
													shouldDownloadCatsAndUrls = false;
													app.prefs.edit().putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", System.currentTimeMillis()).commit();
												}
											} catch (Exception ee) {
											}

											if (shouldDownloadCatsAndUrls) {
												String servedStr = Analytics.getRemoteText(app, app.prefs, "cats_and_urls_and_images.txt", 29500);
												// The file is accepted only when it contains the
												// <-end-> marker. Without it, nothing is written, no
												// success is stamped, and the fetch is retried after
												// the attempt interval.
												if (servedStr.contains("<-end->")) {

													// write the raw text to internal storage
													StorageHelper.writeInternalText(app, servedStr, "cats_and_urls_and_images.txt");


													PrefsStore.PrefsEditor catsEditor = app.prefs.edit();
													catsEditor.putLong("timeOfUpdateCatsAndUrlsAndImagesIntervalSuccess", System.currentTimeMillis());
													// Success is stamped even when the hash is unknown,
													// but only a parsed hash replaces catsHash.
													if (newCatsHash != Integer.MIN_VALUE / 4) catsEditor.putInt("catsHash", newCatsHash); // only update it if you know it!
													catsEditor.commit();
												}
											}
										}
									}).start();
								}

								try {
									// A 2 s wait follows every cats attempt, including
									// screenshot-mode ones.
									Thread.sleep(2000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

					}
				}

				// now's a good time to update share urls?

				if (!networkType.equals("roaming")) { // don't pull in extra stuff like news, cats and urls, images, config when roaming

					// From the second pass on, each non-roaming pass has a 40% chance to check the
					// share timers, so the fetch is delayed at random.
					if (loopCount > 0 && Math.random() < 0.4) {

						if (app.prefs.getLong("timeOfShareUpdateSuccess") + app.prefs.getInt(AppHelper.shareIntervalSuccessKey, 86400000) < now) {
							if (app.prefs.getLong("timeOfShareUpdateAttempt") + app.prefs.getInt(AppHelper.shareIntervalAttemptKey, 86400000) < now) {

								editor.putLong("timeOfShareUpdateAttempt", now);
								new Thread(new Runnable() {
									public void run() {
										boolean shouldDownloadNewShares = true;

										// at the end, update the shared prefs
										int newShareHash = Integer.MIN_VALUE / 4;
										String contents = Analytics.getRemoteText(app, app.prefs, "share_hash", 3500).trim().replace("\n", "");
										if (contents.length() > 0) {
											try {
												newShareHash = Integer.valueOf(contents);
												int currentHash = app.prefs.getInt("shareHash", Integer.MIN_VALUE / 2);
												if (newShareHash == currentHash) {
													shouldDownloadNewShares = false;
													app.prefs.edit().putLong("timeOfShareUpdateSuccess", System.currentTimeMillis()).commit(); // they were equal
												}
											} catch (Exception ee) {
											}
										}

										if (shouldDownloadNewShares) {
											String servedStr = Analytics.getRemoteText(app, app.prefs, "share.txt", 3500);
											// The reply must have at least 20 characters and
											// contain "http". Otherwise nothing is stored.
											if (servedStr.length() >= 20 && servedStr.contains("http")) {
												try {
													String[] vals = servedStr.split("\n");

													StringBuilder shareUrlsStr = new StringBuilder();

													for (int i = 0; i < vals.length; i++) {
														String line = vals[i].trim();
														// Every trimmed line longer than one character that
														// is not a comment is kept as is.
														if (line.length() > 1 && !line.startsWith("#")) {
															// just store all non-blank, non-comment lines as valid

															line += "\n";
															shareUrlsStr.append(line);

														}
													}

													PrefsStore.PrefsEditor editor = app.prefs.edit();
													// The share list is replaced by whatever lines
													// survived, even if none did. The hash and success
													// time are committed afterwards.
													editor.putString("shareUrls", shareUrlsStr.toString());
													editor.commit();

													// update the hash and time
													editor = app.prefs.edit();
													if (newShareHash != Integer.MIN_VALUE / 4) editor.putInt("shareHash", newShareHash);
													editor.putLong("timeOfShareUpdateSuccess", System.currentTimeMillis());
													editor.commit();
												} catch (Exception e) {
													Log.v("wtf", "try / catch failed in update share   servedStr:" + servedStr);
													Analytics.sendStats(app, app.prefs, "try / catch failed in update share   servedStr:" + servedStr);
												}
											}

										}
									}
								}).start();
							}
						}
					}


					if (!app.prefs.getBoolean(AppHelper.isGiftVersionKey, false)) { // skip the code check once the gift version is unlocked
						String gifteeCode = app.prefs.getString("unlockCode", "").trim();
						if (gifteeCode.length() > 2) {
							// When a code of more than 2 characters is stored and the gift flag is
							// off, it is rechecked at most every 20 s. The timestamp goes to the
							// loop editor.
							if (app.prefs.getLong("timeOfLastCheckCode") + 20000L < now) {
								editor.putLong("timeOfLastCheckCode", now);
								String[] codes = app.prefs.getString("rejectedCodes", "").split(":::");
								// The rejected list is split on ":::" and searched for the stored
								// code only while it has fewer than 50 entries.
								if (codes.length < 50) {
									boolean foundInList = false;
									for (int i = 0; i < codes.length; i++) {
										if (codes[i].equals(gifteeCode)) foundInList = true;
									}
								}
							}
						}
					}
				}


				// Commits everything this pass put in the loop editor: attempt stamps, network,
				// report time and code-check time.
				editor.commit();


				// Runs on the third unpaused pass (loopCount 2), then never again, because
				// hostsChecked stays true.
				if (loopCount > 1) {
					if (!hostsChecked) {
						checkHostsFile();
						hostsChecked = true;
					}
				}

				loopCount++;
			}

			// These sleeps run even while this thread is paused, so a paused thread wakes every 7
			// or 18 s just to check its flag.
			if (app.isPausedFlag()) {
				try {
					Thread.sleep(18000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(7000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			}
		}
	}
}
