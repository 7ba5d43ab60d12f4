/*
 * Provides the content for a rate-this-app dialog: three buttons whose handler records the choice
 * and dismisses the dialog supplied through setDialog. The constructor inflates the layout and
 * sizes all text from the stored "mts" value. The rate-now button opens a store page chosen by the
 * mode_market resource. Each button also writes its own preference on a background thread, so the
 * click returns without waiting for the commit.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RateAppView extends LinearLayout implements View.OnClickListener {
  
  private Dialog dialog;
  private Button rateNowButton, rateLaterButton, rateNeverButton;
  private PrefsStore settings;

  public RateAppView(Context context, PrefsStore settings) {
    super(context);
    this.settings = settings;           
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.popup_rate_app, this);
    // "mts" defaults to 5, and the title is drawn two units larger, e.g. 5 becomes 7.
    int textSize = settings.getInt("mts", 5);
    ((TextView)findViewById(R.id.rateAppTitle)).setTextSize(textSize + 2);
    ((TextView)findViewById(R.id.rateAppTitle)).setText(context.getResources().getString(R.string.ratePromptTitle));
    rateNowButton = ((Button)findViewById(R.id.buttonRateNow));
    rateNowButton.setOnClickListener(this);
    rateNowButton.setTextSize(textSize);
    rateNowButton.setText(android.R.string.yes);
    rateLaterButton = ((Button)findViewById(R.id.buttonRateLater));
    rateLaterButton.setOnClickListener(this);
    rateLaterButton.setTextSize(textSize);
    rateLaterButton.setText(context.getResources().getString(R.string.ratePromptButtonMaybeLater));
    rateNeverButton = ((Button)findViewById(R.id.buttonRateNever));
    rateNeverButton.setOnClickListener(this);
    rateNeverButton.setTextSize(textSize);
    rateNeverButton.setText(context.getResources().getString(R.string.ratePromptButtonNever));
  }
  
  /**
   * Must be called before any click, since every branch of onClick dismisses this dialog.
   */
  public final void setDialog(Dialog dialog) {
    this.dialog = dialog; 
  }

  @Override
  public final void onClick(View v) {
    
    if (v == rateNowButton) {
      // Analytics events are sent only when the stored verbosity string contains "08".
      if (settings.getString(AppHelper.reportingVerbositiesKey, "").contains("08"))
        Analytics.sendStats(getContext(), settings, "rate options rate now clicked");
      Intent i = new Intent("android.intent.action.VIEW");
      String marketMode = getResources().getString(R.string.mode_market);
      // Each market mode fills the intent differently; a mode not listed leaves the intent with no
      // data.
      if (marketMode.equals("gplay") || marketMode.equals("gplay2"))
        i.setData(Uri.parse(AppHelper.getMarketUrl(getContext())));
      else if (marketMode.equals("amazon"))
          i.setData(Uri.parse(AppHelper.getAmazonUrl(getContext())));
      else if (marketMode.equals("nook")) {
        // Nook store pages are opened by action and product EAN rather than by URL.
        i.setAction("com.bn.sdk.shop.details");
        String ean="";
        String shareUrls = settings.getString("shareUrls", "");
        if (shareUrls.length()>0) {
          String[] lines = shareUrls.split("\n");
          for (int n=0; n< lines.length; n++) {
            String ln = lines[n].trim();
            // Lines starting with "#" are skipped, and the last matching line wins. The EAN is the
            // text after its first "ean=", stopping at any second "ean="; if nothing matches, an
            // empty EAN is sent.
            if (!ln.startsWith("#") && ln.contains("ean=")) {
              ean = ln.split("ean=")[1];
            }
          }
        }
        i.putExtra("product_details_ean", ean);
      }
      else if (marketMode.equals("androidpit")) {
        // no store link is set for this market
      }
      else if (marketMode.equals("blackberry")) {
        // The store link is the text after the first "::" in the last line mentioning
        // appworld.blackberry, or empty if there is none.
        String[] lines = settings.getString("shareUrls", "").split("\n");
        String storeUrl = "";
        for (String ln: lines)
          if (ln.contains("appworld.blackberry") && ln.contains("::"))
            storeUrl = ln.split("::")[1];
        Log.w("wtf", "storeUrl:"+storeUrl);
        i.setData(Uri.parse(storeUrl));
      }

      getContext().startActivity(i);
      new Thread(new Runnable() {
        public final void run() {
          // Stores now plus three days (259,200,000 ms) as lastTimeBugged, whereas the later
          // button stores plain now.
          settings.edit().putLong("lastTimeBugged", System.currentTimeMillis() + 3l*24l*3600l*1000l).commit();
        }
      }).start();
      dialog.dismiss();
    }
    else if (v == rateLaterButton) {
      if (settings.getString(AppHelper.reportingVerbositiesKey, "").contains("08"))
        Analytics.sendStats(getContext(), settings, "rate options rate later clicked");
      new Thread(new Runnable() {
        public void run() {
          settings.edit().putLong("lastTimeBugged", System.currentTimeMillis()).commit();
        }
      }).start();
      dialog.dismiss();
    }
    else if (v == rateNeverButton) {
      if (settings.getString(AppHelper.reportingVerbositiesKey, "").contains("08"))
        Analytics.sendStats(getContext(), settings, "rate options rate never clicked");
      new Thread(new Runnable() {
        public void run() {
          // The never button sets leaveAlone2 instead of touching lastTimeBugged.
          settings.edit().putBoolean("leaveAlone2", true).commit();
        }
      }).start();
      dialog.dismiss();
    }
  }
   
}
