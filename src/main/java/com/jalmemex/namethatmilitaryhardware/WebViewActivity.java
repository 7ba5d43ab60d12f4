/*
 * Shows the page passed as the "url" extra in a zoomable, JavaScript-enabled WebView with a banner
 * below it for unpaid users. onCreate sets the layout. setupWebView wires the view and the ad
 * holder on every resume, and again on each configuration change after the layout is re-set. The
 * zoom level is saved as a percentage when a link is followed or back is pressed, and restored as
 * the initial scale next time.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class WebViewActivity extends Activity {
  
  private WebView wv;
  private String url;
  Activity activity = this;
  private AdContainer ad;
  private LinearLayout adholder;
  
  private final class UrlTrackingClient extends WebViewClient {
    
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String stringToLoad) {
      String logMsg = "webView url: " + stringToLoad;
      AppHelper.showMessageIfVerbose("06", activity, ((MyApp)getApplication()), logMsg);
      url = stringToLoad;
      view.loadUrl(url);
      int scalePercent = (int)(100.0f*wv.getScale());
      ((MyApp)getApplication()).prefs.edit().putInt("webViewScale", scalePercent).commit();
      return true;
    }
  };
  
  private void setupWebView() {
    
    wv = (WebView)findViewById(R.id.webView1);
    wv.getSettings().setJavaScriptEnabled(true);
    wv.getSettings().setSupportZoom(true);
    wv.getSettings().setBuiltInZoomControls(true);
    wv.loadUrl(url);
    // -1 means nothing is saved, which leaves the WebView's default scale.
    int savedScale = ((MyApp)getApplication()).prefs.getInt("webViewScale", -1);
    if (savedScale >= 0)
      wv.setInitialScale(savedScale);
    wv.setWebViewClient(new UrlTrackingClient());
    // Tears down the previous container's MoPub view before a fresh container replaces it.
    if (ad!=null)
      ad.refresh();
    if (!((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      ad = new AdContainer(this, ((MyApp)getApplication()).prefs);
    }
    // Clears the holder from the previous layout, if any, before the new layout's holder is looked
    // up.
    if (adholder!=null) {
      adholder.removeAllViews();
    }
    adholder = (LinearLayout) findViewById(R.id.adHolder);
    if (((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      adholder.setVisibility(View.GONE);
    }
    else if (!((MyApp)getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      adholder.addView(ad);
    }
    
  }
  
  @Override
  public void onBackPressed() {
    int scalePercent = (int)(100.0f*wv.getScale());
    ((MyApp)getApplication()).prefs.edit().putInt("webViewScale", scalePercent).commit();
    // Back walks the page history first and leaves the activity only when there is none.
    if (wv.canGoBack()) wv.goBack();
    else super.onBackPressed();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setContentView(R.layout.webview);
    setupWebView();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.v("wtf", "webView onCreate()");
    super.onCreate(savedInstanceState);
    if (((MyApp)getApplication()).prefs.getBoolean("hideStatusBar", false))
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);    
    Bundle extras = getIntent().getExtras(); 
    if(extras !=null) { url = extras.getString("url"); }
    setContentView(R.layout.webview);
  }
  
  @Override
  protected void onPause() {
    // adholder was set by setupWebView during onResume, which always precedes onPause.
    adholder.removeAllViews();
    super.onPause();
    ((MyApp)getApplication()).recordActivityPause(this);
    if (ad!=null)
      ad.refresh();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    ((MyApp)getApplication()).resumeSession();
    AppHelper.showMessageIfVerbose("05", this, ((MyApp)getApplication()), "webView onResume()");
    setupWebView();
  }

}
