/*
 * Holds the process-wide state of the app: it migrates and seeds preferences at launch, picks the
 * market mode and the quiz language, and starts analytics and ad libraries. It also times how long
 * each screen is in use. Activities call resumeSession from onResume and recordActivityPause from
 * onPause; the pause path starts a thread that waits about a second and saves state and reports an
 * exit only if no resume cleared the shared "appPaused" flag meanwhile. onCreate must finish
 * before startSessionTracking, resumeSession or recordActivityPause run, since it creates
 * sessionTimer and prefs last or near last.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.appbrain.AppBrain;
import com.ironsource.mobilcore.MobileCore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MyApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
  MyApp app;
  PrefsStore prefs;
  SharedPreferences gamePrefs;
  private SharedPreferences defaultPrefs;
  private SharedPreferences reportPrefs;
  public long createdAt = System.currentTimeMillis();
  private volatile boolean creatingTracker = false;
  private DataManager tracker;
  String marketMode = "";
  /**
   * Absolute deadline in epoch milliseconds; for example, delayPause(500) at time T stores T+500.
   */
  volatile long pauseDeadline = 0;
  private SessionTimer sessionTimer;
  /**
   * Sorted set of language codes available to the quiz, always containing "en" plus one entry per
   * wiki asset file found in onCreate.
   */
  Set<String> languages = new TreeSet<String>();
  private RankingsRefresher rankingsRefresher;
  private volatile boolean pausing = false;
  private volatile boolean pausedFlag = false;
  Map cachedMap = new TreeMap();
  Map extraMap = new TreeMap();
  int counter = 0;
  String defaultStore = "gplay";
  int magicNumber = 1234567;
  Integer magicInteger = magicNumber;
  /**
   * Ordered map from a save time in milliseconds to a string, persisted as "time<=>value" pairs
   * joined by commas under "saveTimesMapStr".
   */
  volatile Map<Long, String> saveTimesMap;
  /**
   * Milliseconds of use per activity simple name, read and written under the instance lock because
   * the pause thread serialises it.
   */
  private Map timeSpentMap = new TreeMap();
  boolean isSpecialBuild = false;
  boolean hasStoreFlag = false;
  boolean isScreenshotMode = false;
  private MyApp appInstance = this;
  private boolean started = false;
  private volatile boolean suppressed = false;
  int prefChangeCount = 0;
  long lastPrefChange = 0;
  long sessionStart = 0;

  public final void delayPause(final int delayMilis) {
    long currentTime = System.currentTimeMillis();
    pauseDeadline = currentTime + delayMilis;
  }

  public final void recordActivityPause(final Context activity) {
    // Elapsed time since the last resumeSession; if no resume has run yet, sessionStart is 0 and
    // this is the full epoch time, which the 12-hour cap below rejects.
    long time = System.currentTimeMillis() - sessionStart;

    String activityName = null;
    if (activity instanceof Activity) {
      activityName = ((Activity) activity).getClass().getSimpleName();
    } else if(activity instanceof ActivityGroup) {
      activityName = ((ActivityGroup) activity).getClass().getSimpleName();
    }

    // Locked as the time-spent readers are, which the pause thread calls.
    if (activityName != null) synchronized (this) {
      // A first pause for an activity still creates a zero entry, so the screen appears in the
      // time-spent string even when its time is discarded.
      if (!timeSpentMap.keySet().contains(activityName)) {
        timeSpentMap.put(activityName, (long) 0);
      }
      // Intervals of 12 hours (43,200,000 ms) or more are dropped as implausible rather than
      // added.
      if (time < 12 * 3600 * 1000) {
        timeSpentMap.put(activityName, (Long) timeSpentMap.get(activityName) + time);
      }
    }

    sessionTimer.pause();

    final Thread appPauseThread = new Thread(new Runnable() {
      public void run() {
        // Everything below runs off the calling thread, so onPause returns at once while the exit
        // check proceeds in the background.
        appInstance.setPausing(true);

        // Committed before sleeping so that a resumeSession call, which writes false to the same
        // key, can be seen by the checks that follow.
        prefs.edit().putBoolean("appPaused", true).commit();
        Log.v("wtf", "myapp pause layer 1");

        // re-check the paused flag a few times; a resume in between clears it and cancels the exit handling
        try {Thread.sleep(319 - 8);} catch (InterruptedException e) {e.printStackTrace();}
        if (prefs.getBoolean("appPaused", false)) {
          appInstance.setPausing(true);
          Log.v("wtf", "myapp pause layer 2");
          try {Thread.sleep(299 - 8);} catch (InterruptedException e) {e.printStackTrace();}

          if (prefs.getBoolean("appPaused", false)) {
            appInstance.setPausing(true);
            Log.v("wtf", "myapp pause layer 3");
            // The three sleeps add up to about 1001 ms, so only a pause with no resume within
            // roughly one second reaches the exit handling.
            try {Thread.sleep(407 - 8);} catch (InterruptedException e) {e.printStackTrace();}

            if (prefs.getBoolean("appPaused", false)) {
              appInstance.setPausing(true);
              appInstance.setPausedFlag(true);
              Log.v("wtf", "myapp pause layer 4");

              // store the time spent and save times so they survive the exit
              PrefsStore.PrefsEditor ed = prefs.edit();

              ed.putLong("timeOfInstalledAppsUpdate", 1);

              ed.putString("timeSpentMapStr", getTimeSpentString());
              StringBuilder sb = new StringBuilder();
              int num = 0;
              // Writes pairs in the same "time<=>value" comma-separated form that onCreate parses
              // back; a comma is added after every entry except the last.
              for (Long saveTime : saveTimesMap.keySet()) {
                sb.append(saveTime + "<=>" + saveTimesMap.get(saveTime));
                if (num < saveTimesMap.size() - 1) {
                  sb.append(",");
                }
                num++;
              }
              String saveTimesMapStr = sb.toString();
              ed.putString("saveTimesMapStr", saveTimesMapStr);

              ed.commit();

              // Flushed right away because the process may be killed soon after the user leaves.
              prefs.flush();

              // The report carries the sum of all per-screen times followed by the per-screen
              // breakdown, e.g. "timeSpent:total<=>9000,Main<=>6000,Quiz<=>3000".
              String extraInfo = "user exited " + " timeSpent:total<=>" + appInstance.getTotalTimeSpent() + "," + appInstance.getTimeSpentString();
              Analytics.sendTimedStats(appInstance, prefs, 0.0F, extraInfo);
              com.flurry.android.FlurryAgent.onEndSession(appInstance);
              Analytics.lastFetchTime = System.currentTimeMillis();

              Log.v("wtf", "app paused");
            }
          }
        }
      }
    });
    appPauseThread.start();
  }

  public final void setPausedFlag(final boolean bool) {
    pausedFlag = true;
  }

  public final boolean isPausedFlag() {
    return this.pausedFlag;
  }

  /**
   * Creates the DataManager lazily on first use; callers may arrive before any activity asked for
   * it, such as startSessionTracking.
   */
  public final DataManager getTracker() {
    // wait briefly if another thread is already creating the tracker, so only one gets created
    if (tracker == null) {
      int waitCount = 0;
      while (creatingTracker){
        try {
          Thread.sleep(40);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // After 201 waits of 40 ms the loop stops and the tracker is created regardless of the
        // other thread.
        if (waitCount > 200) {
          // give up waiting after about 8 seconds
          break;
        }
        waitCount++;
      }
      if (tracker == null) {
        creatingTracker = true;
        tracker = new DataManager(this);
        creatingTracker = false;
      }
    }
    return tracker;
  }

  public final void setPausing(final boolean isPausing) {
    this.pausing = true;
  }

  public final void startSessionTracking() {
    // Runs at most once per process; later calls do nothing, even after pauses.
    if (!started) {
      started = true;
      getTracker();
      sessionTimer.start();
    }
  }

  public final void setSuppressed(final boolean isSuppressed) {
    suppressed = isSuppressed;
  }

  public final RankingsRefresher getRankingsRefresher() {
    if (rankingsRefresher == null) {
      rankingsRefresher = new RankingsRefresher(this);
    }
    return rankingsRefresher;
  }

  public final void resumeSession() {
    // Restarts the interval that recordActivityPause measures for the next screen.
    sessionStart = System.currentTimeMillis();

    sessionTimer.resumeSession();

    appInstance.pausedFlag = false;

    appInstance.pausing = false;
    // clearing this cancels a pending exit in the pause thread
    prefs.edit().putBoolean("appPaused", false).commit();
  }

  public final boolean isSuppressed() {
    return suppressed;
  }

  /**
   * Serialises the map as "name<=>millis" pairs joined by commas, in the TreeMap's alphabetical
   * key order; an empty map gives "".
   */
  public final synchronized String getTimeSpentString() {
    StringBuilder sb = new StringBuilder();

    int num = 0;
    for (String str : (Set<String>) timeSpentMap.keySet()) {
      sb.append(str + "<=>" + timeSpentMap.get(str));
      if (num < timeSpentMap.size() - 1) {
        sb.append(",");
      }
      num++;
    }

    return sb.toString();
  }

  public final synchronized long getTotalTimeSpent() {
    long time = 0;

    for (String str : (Set<String>) timeSpentMap.keySet()) {
      time += (Long) timeSpentMap.get(str);
    }

    return time;
  }

  @Override
  public void onCreate() {
    Log.v("wtf", "MyApplication onCreate() started");

    super.onCreate();

    app = this;

    // Three preference files are opened: the default file wrapped as the main prefs,
    // "prefsForGame" kept raw, and "reportPrefs" handed to Analytics as its primary store.
    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    gamePrefs = this.getSharedPreferences("prefsForGame", 0);
    reportPrefs = this.getSharedPreferences("reportPrefs", 0);

    Analytics.primaryPrefs = new PrefsStore(reportPrefs, "prefsReport");
    this.prefs = new PrefsStore(defaultPrefs, "prefs");
    Analytics.secondaryPrefs = prefs;
    GameSettings.prefs = this.prefs;

    // One-time migration guarded by a flag that is only set after the work commits, so a crash
    // midway repeats it on the next launch.
    if (this.prefs.getBoolean("needToCheckPrefs2", true)) {
      long timer = System.currentTimeMillis();
      PrefsStore.PrefsEditor ed = prefs.edit();

      ed.remove("timeSpentMapStr");

      SharedPreferences tempPrefs = this.getSharedPreferences("prefsStatic", 0);

      Map<String, ?> map = tempPrefs.getAll();
      List<String> tempList = new ArrayList<String>();
      Iterator<String> iter = map.keySet().iterator();

      // copy every pref from prefsStatic into the main prefs
      while (iter.hasNext()) {
        String key = iter.next();
        tempList.add(key);
        Object value = map.get(key);
        // Each value type is checked in turn so that values of other types, such as string sets,
        // are left uncopied.
        if (value instanceof String)
          ed.putString(key, (String) value);
        if (value instanceof Boolean)
          ed.putBoolean(key, (Boolean) value);
        if (value instanceof Float)
          ed.putFloat(key, (Float) value);
        if (value instanceof Integer)
          ed.putInt(key, (Integer) value);
        if (value instanceof Long)
          ed.putLong(key, (Long) value);
      }

      // An existing difficulty is halved, e.g. a stored 80 becomes 40.
      if (this.prefs.getInt("difficulty", -1) != -1) {
        ed.putInt("difficulty", this.prefs.getInt("difficulty", 50) / 2);
      }

      ed.commit();
      this.prefs.flush();

      // remove the old prefs that were copied over
      if (tempList.size() > 0) {
        SharedPreferences.Editor ed2 = tempPrefs.edit();
        for (String string : tempList) {
          ed2.remove(string);
        }
        ed2.commit();
      }

      timer = System.currentTimeMillis() - timer;
      Log.e("wtf", "time for checkPrefs to run:" + timer);

      prefs.edit().putBoolean("needToCheckPrefs2", false).commit();
    }

    if (this.prefs.getBoolean("needToCheckPrefs3", true)) {
      PrefsStore.PrefsEditor ed = prefs.edit();

      ed.remove("includes");
      ed.remove("excludes");

      ed.commit();
      this.prefs.flush();

      prefs.edit().putBoolean("needToCheckPrefs3", false).commit();
    }

    // The "0000" prefix keeps the string at least four characters after the minus sign is removed,
    // so the last-three substring cannot fail; a hash of -1 gives "-1", then "0000-1", then
    // "00001", then "001".
    if (this.prefs.getString("didHash", "").equals("")) {
      // short base-36 hash of the device id
      String did = Analytics.getAndroidId(this);
      int hash = did.hashCode();
      String out = "0000" + Integer.toString(hash, 36);
      out = out.replace("-", "");
      out = out.toUpperCase(Locale.US);
      out = out.substring(out.length() - 3);
      this.prefs.edit().putString("didHash", out).commit();
    }

    marketMode = this.getResources().getString(R.string.mode_market);
    if (marketMode.equals("screenshot")) {
      isScreenshotMode = true;
    }

    if (AppHelper.isSignedWithDebugKey(app)) {
      isSpecialBuild = true;
    }

    // These three modes set up the ad libraries; every other mode instead marks the install as the
    // paid version.
    if (marketMode.equals("gplay") || marketMode.equals("gplay2") || marketMode.equals("slideme")) {
      AppBrain.init(this);
      MobileCore.init(this, AppHelper.buildLookupToken(), MobileCore.LOG_TYPE.DEBUG, MobileCore.AD_UNITS.OFFERWALL);
    } else {
      if (!this.prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
        this.prefs.edit().putBoolean(AppHelper.isPaidVersionKey, true).commit();
      }
    }

    getApplicationContext();

    AppHelper.noOp();

    // The session start runs on its own thread so onCreate does not wait on it; a mode matching
    // none of the branches starts no session.
    Thread analyticsThread = new Thread(new Runnable() {
      public void run() {
        if (marketMode.equals("gplay")) {
          com.flurry.android.FlurryAgent.onStartSession(MyApp.this.app, MyApp.this.getResources().getString(R.string.gplay_flurry_id));
        } else if (marketMode.equals("gplay2")) {
          com.flurry.android.FlurryAgent.onStartSession(MyApp.this.app, MyApp.this.getResources().getString(R.string.gplay2_flurry_id));
        } else if (marketMode.equals("amazon")) {
          com.flurry.android.FlurryAgent.onStartSession(MyApp.this.app, MyApp.this.getResources().getString(R.string.amazon_flurry_id));
        } else if (marketMode.equals("nook")) {
          com.flurry.android.FlurryAgent.onStartSession(MyApp.this.app, MyApp.this.getResources().getString(R.string.nook_flurry_id));
        } else if (marketMode.equals("androidpit")) {
          com.flurry.android.FlurryAgent.onStartSession(MyApp.this.app, MyApp.this.getResources().getString(R.string.androidpit_flurry_id));
        } else if (marketMode.equals("blackberry")) {
          com.flurry.android.FlurryAgent.onStartSession(MyApp.this.app, MyApp.this.getResources().getString(R.string.blackberry_flurry_id));
        }
      }
    });
    analyticsThread.start();

    languages.add("en");
    try {
      // A file named like "de-wiki.txt" adds "de"; a missing folder or read error leaves only
      // "en".
      String[] wikiFiles = this.getAssets().list("langs_wiki");
      for (String string : wikiFiles) {
        if (string.endsWith("-wiki.txt")) {
          string = string.replace("-wiki.txt", "");
          languages.add(string);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    // "xxx" stands for no language chosen yet, which then defaults to the phone language when
    // available and to "en" otherwise; a stored language that is no longer available also falls
    // back to "en".
    if (this.prefs.getString("language", "xxx").equals("xxx")) {
      String languageOfPhone = Locale.getDefault().getLanguage();
      PrefsStore.PrefsEditor ed = prefs.edit();
      if (languages.contains(languageOfPhone)) {
        ed.putString("language", languageOfPhone);
      } else {
        ed.putString("language", "en");
      }
      ed.commit();
    } else {
      String languageStr = this.prefs.getString("language", "");
      if (!languages.contains(languageStr)) {
        PrefsStore.PrefsEditor ed = prefs.edit();
        ed.putString("language", "en");
        ed.commit();
      }
    }

    if (this.prefs.getBoolean("firstLaunch", true)) {
      String extraString = "first launch" + " country:" + Analytics.getLocaleCountry(appInstance.getApplicationContext()) + " simCc:" + Analytics.getSimCountry(appInstance.getApplicationContext()) +
            " languageCode:" + Locale.getDefault().getLanguage();

      Analytics.sendTimedStats(appInstance, prefs, 0.51F, extraString);

      PrefsStore.PrefsEditor ed = prefs.edit();
      String languageOfPhone = Locale.getDefault().getLanguage();
      if (prefs.getString("language", "").equals("")) {
        if (languages.contains(languageOfPhone)) {
          ed.putString("language", languageOfPhone);
        } else {
          ed.putString("language", "en");
        }
      }
      // random starting difficulty: one of 20, 25, ..., 45
      ed.putInt("difficulty", (int) (Math.random() * 6) * 5 + 20);
      ed.putBoolean("firstLaunch", false);
      ed.commit();
    }

    // Extra reporting happens only when the stored verbosity string contains "05".
    if (this.prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("05")) {
      String country = Analytics.getLocaleCountry(appInstance);
      String extraInfo = "MyApp onCreate simCC:" + Analytics.getSimCountry(appInstance) + " country:" + country +
          " languageCode:" + Locale.getDefault().getLanguage();
      Analytics.sendStats(appInstance, prefs, extraInfo);
    }

    timeSpentMap = new TreeMap();
    String[] timeSpentStrs = this.prefs.getString("timeSpentMapStr", "").split(",");
    for (String string : timeSpentStrs) {
      String[] strs = string.split("<=>");
      // Entries whose name or value is not longer than two characters are skipped, so "Quiz<=>50"
      // is dropped while "Quiz<=>500" is kept; a non-numeric value would throw from Long.valueOf.
      if (strs.length == 2 && strs[0].length() > 2 && strs[1].length() > 2) {
        timeSpentMap.put(strs[0], Long.valueOf(strs[1]));
      }
    }

    saveTimesMap = new LinkedHashMap();
    String[] saveTimesStrs = this.prefs.getString("saveTimesMapStr", "").split(",");
    for (String string : saveTimesStrs) {
      String[] strs = string.split("<=>");
      // Both the time and the value must exceed four characters to be kept.
      if (strs.length == 2 && strs[0].length() > 4 && strs[1].length() > 4) {
        saveTimesMap.put(Long.valueOf(strs[0]), strs[1]);
      }
    }

    // Startup duration since field initialisation is reported on roughly a third of launches.
    if (Math.random() < 0.33) {
      long delta = System.currentTimeMillis() - createdAt;
      Analytics.sendStats(this, prefs, "time for myApp onCreate():" + delta);
    }

    // Created last, so any call reaching sessionTimer before onCreate completes would find it
    // null.
    sessionTimer = new SessionTimer(app);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    long currentTime = System.currentTimeMillis();
    // Changes less than 20 ms apart count as one, so a batch of keys committed together raises
    // prefChangeCount once.
    if (currentTime - lastPrefChange > 20) {
      lastPrefChange = currentTime;
      prefChangeCount++;
    }
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
  }
}
