/*
 * Both methods store the current time in milliseconds under "lastTimeRankingsRefreshed" in the
 * app's preferences, writing it with commit().
 */
package com.jalmemex.namethatmilitaryhardware;

public final class RankingsRefresher {

  private MyApp app;

  public RankingsRefresher(MyApp myApp) {
    app = myApp;
  }

  public final void recordRankingsRefresh() {
    app.prefs.edit().putLong("lastTimeRankingsRefreshed", System.currentTimeMillis()).commit();
  }
  
  public final void recordRankingsRefreshTime() {
    app.prefs.edit().putLong("lastTimeRankingsRefreshed", System.currentTimeMillis()).commit();
  }


}
