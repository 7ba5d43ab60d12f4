/*
 * Fills its parent with one banner view, or stays empty when the stored paid flag is set. The
 * constructor calls pickAdView, which weighs a random draw against two stored fractions and
 * usually ends in getMopubView. That method lazily builds, registers and loads a single MoPubView
 * held in mopubView. refresh, run on the UI thread, destroys that view and clears the field so
 * that a later getMopubView builds a new one. This class also receives the MoPub banner callbacks
 * and only logs them.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public final class AdContainer extends LinearLayout implements MoPubView.BannerAdListener {
  
  private AdView admobView;
  private MoPubView mopubView;
  private PrefsStore settings;
  private Activity activity;
  private boolean logEnabled=false;
  
  public AdContainer(Activity activity, PrefsStore prefs) {
    super(activity);
    settings = prefs;
    this.activity = activity;
    this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    if (logEnabled)
      Log.v("wtf", "adman refresh called");
    // With the paid flag true the container is left with no children at all.
    if (settings.getBoolean(AppHelper.isPaidVersionKey, false)) {
      if (logEnabled)
        Log.v("wtf", "in adman, this is paid or trial version");
      try {
        this.removeAllViews();
      }
      catch (NullPointerException e) {
        Log.e("wtf", "caught a null pointer 11");   
      }
    }
    else {
      if (logEnabled) 
        Log.v("wtf", "in adman, this is NOT paid or trial version");
      this.removeAllViews();
      try {
        addView(pickAdView());
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  
  /**
   * Destroys and forgets the current MoPub view unless it is the view passed in; passing null
   * always tears it down. Destroy errors are printed rather than thrown, and the field is cleared
   * either way.
   */
  private void destroyStaleView(View v) {
    if (v !=  mopubView) {
      if (mopubView!=null) {
        try {
          mopubView.destroy();
        }
        catch (NullPointerException e) {
          e.printStackTrace();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      mopubView = null;
    }
  }
  
  private View pickAdView() {
    // Both fractions default to 0, so with nothing stored every draw misses and the MoPub fallback
    // at the end is used.
    float admobPercent = settings.getFloat("admob_perc", 0.0f);
    float mopubPercent = settings.getFloat("mopub_perc", 0.0f);
    // Example: admob 0.3, mopub 0.5, draw 0.6 is not below 0.3 but is below 0.8, so MoPub is
    // returned. A draw of 0.9, or a draw under 0.3 with no AdMob view, returns nothing in the loop
    // and falls through to the MoPub default.
    float choice = (float) Math.random();
    for (int n=0; n<10; n++) {
      if (choice<admobPercent) {
        if (admobView!=null)
          return admobView;
      }
      else if (choice< admobPercent +  mopubPercent) {
        if (mopubView!=null)
          return mopubView;
        else
          return getMopubView();
      }
    }
    if (logEnabled)
      Log.v("wtf", "returning mopoub as defualt");
    return getMopubView();
  }
  
  private MoPubView getMopubView() {
    if (logEnabled)
      Log.v("wtf", "trying to get mopub");
    if (mopubView != null)
      return mopubView;
    else {
      String adUnitId;
      adUnitId = AppHelper.getMpId(getContext());
      try {
        mopubView = new MoPubView(getContext());
        mopubView.setAdUnitId(adUnitId);
        mopubView.setBannerAdListener(this);
      } catch (Exception e) {e.printStackTrace();}
      // The null check covers construction having thrown; loading starts only after the listener
      // is set, so the load callbacks reach this class.
      if (mopubView!=null)
        mopubView.loadAd();
      // The argument here is the current view, so nothing is destroyed.
      destroyStaleView(mopubView);
      return mopubView;
    }
  }
  
  /**
   * Posting to the UI thread keeps destroy() on the UI thread whichever thread calls refresh.
   */
  public final void refresh() {
    ((Activity)getContext()).runOnUiThread(new Runnable() {
      public final void run() {
        destroyStaleView(null);
      }
    });
  }

  /**
   * These banner callbacks only log, and unlike the constructor's traces they log regardless of
   * logEnabled.
   */
  @Override
  public final void onBannerClicked(MoPubView banner) {
    Log.v("wtf", "mopub onBannerClicked");
    
  }

  @Override
  public final void onBannerCollapsed(MoPubView banner) {
    Log.v("wtf", "mopub  onBannerCollapsed");
  }

  @Override
  public final void onBannerExpanded(MoPubView banner) {
    Log.v("wtf", "mopub onBannerExpanded");
  }

  @Override
  public final void onBannerFailed(MoPubView banner, MoPubErrorCode error) {
    Log.v("wtf", "mopub onBannerFailed");
  }

  @Override
  public final void onBannerLoaded(MoPubView banner) {
    Log.v("wtf", "mopub onBannerLoaded");
  }
  
}
