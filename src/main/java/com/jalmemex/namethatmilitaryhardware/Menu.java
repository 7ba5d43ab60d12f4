/*
 * Runs the app's main menu screen: four main buttons, a three-line score summary, optional news
 * and banner areas, and a set of popups. Each popup is a Dialog built around a PopupBorderWrapper
 * and sized from the screen width. onCreate stores screen metrics in the shared prefs store and
 * registers this activity as its key listener. onResume and onConfigurationChanged both call
 * initializeUI2, which rebinds the views, fits text sizes and rebuilds any popup that was open.
 * Key changes reported through onKeyChanged become string commands on messageHandler, so score
 * refreshes and rebuilds run on the UI thread. In screenshot mode a worker thread also prepares
 * categories and then alternates between the gallery and a new game.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.ironsource.mobilcore.MobileCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Acts as its own listener in four roles: text watcher for the unlock-code field, click and
 * long-click listener for every button it builds, and PrefsStore key listener. Only
 * afterTextChanged does work among the three TextWatcher methods; the other two exist because the
 * interface requires them.
 */
public class Menu extends Activity implements TextWatcher, View.OnClickListener,
    View.OnLongClickListener, PrefsStore.OnKeyChangedListener {

  /**
   * Screen size in pixels, read from the default Display in onCreate and again on every
   * initializeUI2 run, so popup widths and text fitting follow rotation.
   */
  private int screenWidth;
  private int screenHeight;
  /**
   * Assigned only when the buy button is long-pressed; afterTextChanged compares its Editable by
   * identity to tell this field's edits from any other text.
   */
  private EditText unlockCodeField;
  private LinearLayout adHolder;
  /**
   * Banner view created 10 ms after initializeUI2 runs for a free user; it is refreshed before its
   * holder is cleared on the next rebuild and again in onPause.
   */
  private AdContainer adView;
  /**
   * Holder for newsView; emptied and looked up again on every rebuild, then shown or hidden from
   * the showNews preference and the market mode.
   */
  LinearLayout newsHolder;
  private NewsView newsView;
  private Button startButton;
  private Button searchButton;
  private Button showScoresButton;
  private Button showMenuButton;

  private TextView lastGameScoreText; // score histogram holder
  private TextView lastGamePercText; // score histogram holder
  private TextView bestScoreText; // score histogram holder
  private Button settingsButton; // sub menu settings
  private Button buyFullButton; // sub menu buy other app
  private Button moreAppsButton; // sub menu more apps
  private Button shareAppButton; // sub menu share app
  private Button contactButton; // sub menu contact the dev
  private Button rateButton; // sub menu rate the app in the market
  private Button gameReviewButton; // sub menu game ReView
  private Button aboutButton; // sub menu about/offer
  private Dialog aboutDialog; // the popup holding the RateAppView
  private Dialog mainMenuDialog; // the popup that shows up when the menu button
                                 // is clicked
  private Dialog otherMenuDialog; // the popup that shows up when the scores
                                  // button is clicked
  Dialog gameSetupDialog;
  private Dialog contactDialog; // the popup that shows up when the contact
                                // button is clicked
  private Dialog statsDialog; // the popup holding the CategoriesView
  private Dialog pendingDialog;

  /**
   * The four main-screen buttons in the order initializeUI2 binds them. The list is cleared and
   * refilled on each rebuild, so it never holds views from a replaced layout; the
   * setButtonTextSize command walks it to apply one size to all four.
   */
  private List menuButtons = new ArrayList(8);
  /**
   * The three score TextViews; updateScores gives all of them the smallest size that fits any one,
   * so the three lines always share one font size.
   */
  private List scoreViews = new ArrayList(8);
  /**
   * Outer-instance alias for use inside anonymous Runnables and listeners, where this would mean
   * the inner object.
   */
  private Activity activity = this;

  /**
   * Top of the content area in pixels, passed to NewsView; it keeps this default until the
   * Runnable posted in onCreate measures the real value after the first layout.
   */
  private int contentTop = 10;

  /**
   * Labels cached on the first updateScores call, so the string resources are read once.
   */
  private String scoreLabel1 = null;
  private String scoreLabel2 = null;
  private String scoreLabel3 = null;

  /**
   * Receives string commands in message.obj and handles them on the thread that built the
   * activity, which is the UI thread. Senders include onKeyChanged and the DownloadManager started
   * in runFirstRunTasks. obj must be a non-null String, because it is compared with
   * equalsIgnoreCase before any command is matched.
   */
  Handler messageHandler = new Handler() {

    @Override
    public final void handleMessage(Message message) {
      String text = (String) message.obj;
      // arg1 serves two purposes: when it equals 3331 the text is also shown as a centered toast,
      // and in the setButtonTextSize command it carries the size. Both checks run, so one message
      // can do both.
      if(message.arg1 == 3331) {
        AppHelper.showCenteredToast(activity, text);
      }
      // updateScores must match exactly, ignoring case; every other command is a prefix match, so
      // its text may carry a suffix such as the _yes tested below.
      if(text.equalsIgnoreCase("updateScores")) {
        updateScores();
      } else if(text.startsWith("initui")) {
        Log.e("wtf", "handler called with initui");
        // Full rebuild of the screen, sent by onKeyChanged when the paid or gift flag changes.
        initializeUI2();
      } else if(text.startsWith("setButtonTextSize")) {
        for(Iterator it = menuButtons.iterator(); it.hasNext();) {
          Button button = (Button) it.next();
          // arg1 becomes the text size, in scaled pixels, of all four main buttons.
          button.setTextSize(message.arg1);
        }
      } else if(text.startsWith("openChallenges")) {
        if(text.contains("_yes")) {
        }
      } else if(text.startsWith("showGameSetupPopup")) {
        // Lets a sender on another thread open the game setup popup on the UI thread.
        showGameSetupPopup();
      } else if(text.startsWith("showAwardsPage")) {
        Log.v("wtf", "showAwardsPage valled");
      }
    }
  };

  /**
   * Show the popup holding the RateAppView.
   */
  private void showAboutPopup() {
    RateAppView inflatedView = new RateAppView(this, ((MyApp) getApplication()).prefs);

    // figure out dpi for highdef layout
    int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
    // The dpi variable actually holds the stored width preference, which onCreate sets to the
    // shorter screen side. Dividing it by the float 38 gives the border scale, for example 720 /
    // 38 ≈ 18.95; every popup builder in this class repeats this formula.
    float defaultDpi = 38;
    float scalingFactor = dpi / defaultDpi;

    PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
    wrapper.setContent(inflatedView);

    // Every popup in this class uses the platform InputMethod theme, with a PopupBorderWrapper
    // around its content view.
    aboutDialog = new Dialog(this, android.R.style.Theme_InputMethod);
    aboutDialog.setContentView(wrapper);

    // Starting from a copy of the window's current attributes means only width and height differ
    // when the copy is applied.
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(aboutDialog.getWindow().getAttributes());
    // 94% of the current width, for example 676 px on a 720 px screen; the height follows the
    // content.
    params.width = (int) (screenWidth * 0.94f);
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    inflatedView.setDialog(aboutDialog);

    // Shown 10 ms later from the menu root's queue; the attributes are applied right after show()
    // in the same Runnable, so the dialog opens at the computed width.
    findViewById(R.id.menuparent).postDelayed(new Runnable() {

      @Override
      public final void run() {
        aboutDialog.show();
        aboutDialog.getWindow().setAttributes(params);
      }
    }, 10);
  }

  /**
   * Show the menu popup used. Called when the menu button is clicked.
   */
  private void showMainMenuPopup() {
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    LinearLayout inflatedView = (LinearLayout) inflater
        .inflate(R.layout.popup_menu, null);

    float dialogPercentSize = 0.94f; // percent of the screen that the dialog
                                     // should
    // be. ( this gets modified for landscape
    // mode)
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      dialogPercentSize = 0.64f;
    }
    // Popup text size is the stored mts value minus 2, for example 18 becomes 16; it is applied to
    // the title and to every button in this popup.
    float textSize = (((MyApp) getApplication()).prefs.getInt("mts", 1) - 2);

    TextView title = (TextView) inflatedView.findViewById(R.id.popupMenuTitle);
    title.setText(getResources().getString(R.string.menu));
    title.setTextSize(textSize);

    // more apps
    moreAppsButton = (Button) inflatedView.findViewById(R.id.menuButtonMoreApps);
    moreAppsButton.setOnClickListener(this);
    moreAppsButton.setText(getResources().getString(R.string.moreApps));
    moreAppsButton.setTextSize(textSize);
    String newsStr = ((MyApp) getApplication()).prefs.getString("news", "");

    // The news feed is only inspected when it is under 1000 characters. In that case, if every
    // line starts with none, the more-apps button is hidden; a longer feed leaves the button
    // visible.
    if(newsStr.length() < 1000) {
      String[] lines = newsStr.split("\n");
      int count = 0;
      try {
        for(int i = 0; i < lines.length; i++) {
          if(!lines[i].startsWith("none")) {
            count++;
          }
        }
        if(count == 0) {
          moreAppsButton.setVisibility(View.GONE);
        }
      } catch(Exception ex) {
        // Any failure while counting also hides the button.
        ex.printStackTrace();
        moreAppsButton.setVisibility(View.GONE);
      }
    }
    // This market mode never shows the more-apps entry, whatever the feed holds.
    if(((MyApp) getApplication()).marketMode.equals("slideme")) {
      moreAppsButton.setVisibility(View.GONE);
    }

    // settings
    settingsButton = (Button) inflatedView.findViewById(R.id.menuButtonSettings);
    settingsButton.setOnClickListener(this);
    settingsButton.setText(getResources().getString(R.string.settings));
    settingsButton.setTextSize(textSize);

    // buy the full version button
    buyFullButton = (Button) inflatedView.findViewById(R.id.menuButtonBuyFull);
    buyFullButton.setOnClickListener(this);
    buyFullButton.setOnLongClickListener(this);
    buyFullButton.setText(getResources().getString(R.string.buyFullVersion));
    buyFullButton.setTextSize(textSize);
    // Tints the button green by multiplying its background drawable's colors with the given RGB
    // value.
    buyFullButton.getBackground().setColorFilter(Color.rgb(21, 222, 44), PorterDuff.Mode.MULTIPLY);

    // if the user is using amazon or nook, or if the buy full package has not
    // been set up then never show this button
    if(((MyApp) getApplication()).marketMode.equals("amazon") || ((MyApp) getApplication()).marketMode.equals("nook")
        || ((MyApp) getApplication()).prefs.getString("unlockPackage1", "none").equals("none")) {
      buyFullButton.setVisibility(View.GONE);
    } else if(((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      // if the user already has the paid key then do not show this button
      buyFullButton.setVisibility(View.GONE);
    }
    buyFullButton.setVisibility(View.GONE);

    String buypkg = ((MyApp) getApplication()).prefs.getString("unlockPackage1", "none");
    if(buypkg.equals("none") || buypkg.startsWith("com.blah")) {
      buyFullButton.setVisibility(View.GONE);
    }

    // share app button
    shareAppButton = (Button) inflatedView.findViewById(R.id.menuButtonShareApp);
    shareAppButton.setOnClickListener(this);
    shareAppButton.setText(getResources().getString(R.string.shareApp));
    shareAppButton.setTextSize(textSize);

    // finish set up of the share app button
    String shareUrls = ((MyApp) getApplication()).prefs.getString("shareUrls", "");
    // shareUrls holds one Label::target entry per line, and lines starting with # are skipped.
    // Each usable entry becomes an HTML anchor whose href is target and whose text is Label.
    StringBuilder sb = new StringBuilder();
    if(shareUrls.length() > 0) {
      String[] lines = shareUrls.split("\n");
      for(int i = 0; i < lines.length; i++) {
        String line = lines[i].trim();
        if(line.startsWith("#")) {
          continue;
        }
        // Lines of five characters or fewer are ignored. A line without :: has no index 1 after
        // the split, so it throws; the catch drops only that line.
        if(line.length() > 5) {
          try {
            sb.append("<a href=\"" + line.split("::")[1] + "\">" + line.split("::")[0] + "</a><br>\n");
          } catch(Exception ex) {
            ex.printStackTrace();
          }
        }
      }
    }
    // it may happen that there is no server data so send the share button away
    if(sb.length() < 5) {
      shareAppButton.setVisibility(View.GONE);
    }

    // contact dev
    contactButton = (Button) inflatedView.findViewById(R.id.menuButtonContact);
    contactButton.setOnClickListener(this);
    contactButton.setText(getResources().getString(R.string.contactDeveloper));
    contactButton.setTextSize(textSize);

    // rate our app
    rateButton = (Button) inflatedView.findViewById(R.id.menuButtonRate);
    rateButton.setOnClickListener(this);
    rateButton.setTextSize(textSize);

    // next, set up the wrapper
    // figure out dpi for highdef layout
    int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
    float defaultDpi = 38;
    float scalingFactor = dpi / defaultDpi;

    PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
    wrapper.setContent(inflatedView);

    mainMenuDialog = new Dialog(this, android.R.style.Theme_InputMethod);
    mainMenuDialog.setContentView(wrapper);

    // set up the layout params
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(mainMenuDialog.getWindow().getAttributes());
    // In landscape the factor drops to 0.64, for example a 1280 px wide screen gives an 819 px
    // popup instead of 1203 px.
    params.width = (int) (screenWidth * dialogPercentSize);
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
    // Posted with no delay, so it shows on the next pass of the menu root's message queue.
    findViewById(R.id.menuparent).post(new Runnable() {

      @Override
      public final void run() {
        mainMenuDialog.show();
        mainMenuDialog.getWindow().setAttributes(params);
      }
    });
  }

  /**
   * build and show the popup dialog for the other/misc menu button
   */
  private void showOtherMenuPopup() {
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    LinearLayout inflatedView = (LinearLayout) inflater
        .inflate(R.layout.popup_menu_other, null);

    // set up the about button
    float dialogPercentSize = 0.94f; // percent of the screen that the dialog
                                     // should
    // be. ( this gets modified for landscape
    // mode)
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      dialogPercentSize = 0.64f;
    }
    float textSize = (((MyApp) getApplication()).prefs.getInt("mts", 1) - 2);

    TextView title = (TextView) inflatedView.findViewById(R.id.popupMenuTitle);
    title.setText(getResources().getString(R.string.menu));
    title.setTextSize(textSize);

    // about
    aboutButton = (Button) inflatedView.findViewById(R.id.menuButtonAbout);
    aboutButton.setOnClickListener(this);
    aboutButton.setText(getResources().getString(R.string.about));
    aboutButton.setTextSize(textSize);

    // game review
    gameReviewButton = (Button) inflatedView.findViewById(R.id.menuButtonPreviousGames);
    gameReviewButton.setOnClickListener(this);
    gameReviewButton.setText(getResources().getString(R.string.gameReview));
    gameReviewButton.setTextSize(textSize);
    // Game review is listed only after at least one game has started and only while the language
    // preference is en, which is also its default.
    if(((MyApp) getApplication()).prefs.getInt("gamesStarted", 0) == 0
        || !((MyApp) getApplication()).prefs.getString("language", "en").equals("en")) {
      gameReviewButton.setVisibility(View.GONE);
    }

    // next, set up the wrapper
    // figure out dpi for highdef layout
    int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
    float defaultDpi = 38;
    float scalingFactor = dpi / defaultDpi;

    PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
    wrapper.setContent(inflatedView);

    otherMenuDialog = new Dialog(this, android.R.style.Theme_InputMethod);
    otherMenuDialog.setContentView(wrapper);

    // set up the layout params
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(otherMenuDialog.getWindow().getAttributes());
    params.width = (int) (screenWidth * dialogPercentSize);
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    findViewById(R.id.menuparent).post(new Runnable() {

      @Override
      public final void run() {
        otherMenuDialog.show();
        otherMenuDialog.getWindow().setAttributes(params);
      }
    });
  }

  /**
   * Show the contactdevpopup popup
   */
  private void showContactPopup() {
    // Same build as the about popup, but posted without delay and 94% wide in both orientations.
    ContactDevPopup inflatedView = new ContactDevPopup(this, ((MyApp) getApplication()).prefs);

    // figure out dpi for highdef layout
    int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
    float defaultDpi = 38;
    float scalingFactor = dpi / defaultDpi;

    PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
    wrapper.setContent(inflatedView);

    contactDialog = new Dialog(this, android.R.style.Theme_InputMethod);
    contactDialog.setContentView(wrapper);

    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(contactDialog.getWindow().getAttributes());
    params.width = (int) (screenWidth * 0.94f);
    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    findViewById(R.id.menuparent).post(new Runnable() {

      @Override
      public final void run() {
        contactDialog.show();
        contactDialog.getWindow().setAttributes(params);
      }
    });
  }

  /**
   * Update the score histograms scores. Called whenever scores change
   */
  private void updateScores() {
    if(scoreLabel1 == null) {// only need to call getResources() once
      scoreLabel1 = getResources().getString(R.string.scoreText1);
      scoreLabel2 = getResources().getString(R.string.scoreText2);
      scoreLabel3 = getResources().getString(R.string.scoreText3);
    }

    // -1.0 means no stored score; any of the three lines whose value reads -1.0 is shown as --.
    float lastGameScore = ((MyApp) getApplication()).prefs.getFloat("lastGameScore", -1.0f);
    float bestGameScore = ((MyApp) getApplication()).prefs.getFloat("bestGameScore", -1.0f);
    float lastGamePercCorr = ((MyApp) getApplication()).prefs.getFloat("lastGamePercCorr", -1.0f);

    if(lastGameScore != -1.0f) {
      // NumberFormat follows the default locale, and with no fraction digits 1234.6 shows as 1,235
      // in an English locale.
      NumberFormat f = NumberFormat.getInstance();
      f.setMaximumFractionDigits(0);
      String num = f.format(((MyApp) getApplication()).prefs.getFloat("lastGameScore", -1.0f));
      lastGameScoreText.setText(scoreLabel1 + " : " + num);
    } else {
      lastGameScoreText.setText(scoreLabel1 + " : --");
    }

    if(lastGamePercCorr != -1.0f) {
      NumberFormat f = NumberFormat.getInstance();
      // One fraction digit, so 66.67 shows as 66.7, followed by a % sign.
      f.setMaximumFractionDigits(1);
      String num = f.format(((MyApp) getApplication()).prefs.getFloat("lastGamePercCorr", -1.0f));
      lastGamePercText.setText(scoreLabel2 + " : " + num + " %");
    } else {
      lastGamePercText.setText(scoreLabel2 + " : --");
    }

    scoreLabel3 = "Best score";
    if(bestGameScore != -1.0f) {
      NumberFormat f = NumberFormat.getInstance();
      f.setMaximumFractionDigits(0);
      String num = f.format(((MyApp) getApplication()).prefs.getFloat("bestGameScore", -1.0f));
      bestScoreText.setText(scoreLabel3 + " : " + num);
    } else {
      bestScoreText.setText(scoreLabel3 + " : --");
    }

    // In portrait a score line may use the full width; in landscape it gets 48.2% of it, for
    // example 1280 px gives 616 px.
    int fittingWidth = screenWidth;
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      fittingWidth = (int) (screenWidth * 0.482);
    }

    // reset all score text sources to be as large as they can be
    float newFontSize = ((MyApp) getApplication()).prefs.getInt("hts", 100) * 2;

    // figure out the smallest of these font sizes
    for(Iterator it = scoreViews.iterator(); it.hasNext();) {
      // The size limit starts at twice the hts preference (200 for the default 100). Each view can
      // only lower it, so the result is the smallest fitting size among the three texts and never
      // exceeds that cap.
      TextView view = (TextView) it.next();
      float fittingSize = AppHelper.findFittingTextSize(this, view.getText().toString(), fittingWidth, 600, 6, newFontSize, 0.9f,
          0.66f, 0.75f);
      newFontSize = Math.min(fittingSize, newFontSize);
    }

    for(Iterator it = scoreViews.iterator(); it.hasNext();) {
      TextView view = (TextView) it.next();
      view.setTextSize(newFontSize);
    }
  }

  /**
   * Opens the store page chosen by marketMode, then records in lastTimeBugged a time three days
   * ahead on a background thread.
   */
  private void rateApp() {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    if(((MyApp) getApplication()).marketMode.equals("gplay") || ((MyApp) getApplication()).marketMode.equals("gplay2")) {
      intent.setData(Uri.parse(AppHelper.getMarketUrl(this)));
    } else if(((MyApp) getApplication()).marketMode.equals("amazon")) {
      intent.setData(Uri.parse(AppHelper.getAmazonUrl(this)));
    } else if(((MyApp) getApplication()).marketMode.equals("nook")) {
      // This store takes its own intent action, with the product id passed as an extra. The id is
      // the text after ean= on an uncommented shareUrls line, and when several lines match, the
      // last one wins.
      intent.setAction("com.bn.sdk.shop.details");
      String shareUrls = ((MyApp) getApplication()).prefs.getString("shareUrls", "");
      String ean = "";
      if(shareUrls.length() > 0) {
        String[] lines = shareUrls.split("\n");
        for(int i = 0; i < lines.length; i++) {
          String line = lines[i].trim();
          if(line.startsWith("#")) {
            continue;
          }
          if(line.contains("ean=")) {
            ean = line.split("ean=")[1];
          }

        }
      }
      intent.putExtra("product_details_ean", ean);
    } else if(((MyApp) getApplication()).marketMode.equals("androidpit")) {
      // nothing to set for androidpit
    } else if(((MyApp) getApplication()).marketMode.equals("blackberry")) {
      // the store url comes from the shareUrls list
      String urlStr = "";
      // The store URL is the part after :: on the last line that mentions appworld.blackberry and
      // contains ::.
      String shareUrls = ((MyApp) getApplication()).prefs.getString("shareUrls", "");
      String[] lines = shareUrls.split("\n");
      for(String line : lines) {
        if(line.contains("appworld.blackberry") && line.contains("::")) {
          urlStr = line.split("::")[1];
        }
      }
      Log.w("wtf", "storeUrl:" + urlStr);
      intent.setData(Uri.parse(urlStr));
    }
    // Other market modes, including "androidpit", start a bare ACTION_VIEW with no data, which
    // may have no handler.
    try {
      // ActivityNotFoundException is caught, so a device with no matching store app only logs the
      // trace, and the timestamp below is still written.
      startActivity(intent);
    } catch(ActivityNotFoundException e) {
      e.printStackTrace();
    }

    // also, don't show the rate popup for the next 3 days
    new Thread(new Runnable() {

      // The stored time is now plus 1000 × 60 × 60 × 24 × 3 = 259,200,000 ms, which still fits in
      // an int before it is added to the long; the commit happens off the UI thread.
      @Override
      public final void run() {
        ((MyApp) getApplication()).prefs.edit()
            .putLong("lastTimeBugged", System.currentTimeMillis() + 1000 * 60 * 60 * 24 * 3).commit();
      }
    }).start();
  }

  /**
   * Called on a worker thread started from onResume, so its sleeps of several seconds do not block
   * the UI thread. The one-time block builds a category-to-language map and queues downloads.
   * Every screenshot-mode call then fixes the difficulty and thread count, calls startQuiz(20),
   * and hands off to a second worker that switches screens.
   */
  private void runFirstRunTasks() {
    // only runs in screenshot mode; prepares categories and alternates
    // between the gallery and a new game

    if(!((MyApp) getApplication()).isScreenshotMode) {
      return;
    }

    // The flag is committed before the work starts, so the mapping and download queue below are
    // built at most once while the flag stays set, even if this run stops partway.
    if(!((MyApp) getApplication()).prefs.getBoolean("1st_run_241", false)) {
      ((MyApp) getApplication()).prefs.edit().putBoolean("1st_run_241", true).commit();

      // collect the categories listed for each language

      Map<String, Set<String>> langOptions = new TreeMap();
      // loop through all languages
      for(Iterator it = ((MyApp) getApplication()).languages.iterator(); it.hasNext();) {
        // Every language gets a set, English included, but English has no file to read, so its set
        // stays empty.
        String key = (String) it.next();
        if(!langOptions.keySet().contains(key)) {
          langOptions.put(key, new TreeSet());
        }
        if(key.equals("en")) {
          continue;
        }

        // Reads the language's file under langs_wiki in the assets. A missing or unreadable file
        // only logs the error and leaves that language's set empty.
        String fname = key + "-wiki.txt";
        try {
          InputStream inputStream = getAssets().open("langs_wiki/" + fname);
          InputStreamReader inputreader = new InputStreamReader(inputStream);
          BufferedReader buffreader = new BufferedReader(inputreader, 65536);

          String line;

          while((line = buffreader.readLine()) != null) {
            line = line.trim();
            if(line.startsWith("#")) {
              continue;
            }
            // A usable line is uncommented, at least 7 characters long, and splits on :-: into
            // exactly three parts. Only the first part is kept, so A:-:B:-:C yields A, while A:-:B
            // is skipped.
            if(line.length() < 7) {
              continue;
            }
            if(!line.contains(":-:")) {
              continue;
            }
            String splits[] = line.split(":-:");
            if(splits.length != 3) {
              continue;
            }
            String cat = splits[0];
            langOptions.get(key).add(cat);
          }
          buffreader.close();

        } catch(IOException e1) {
          e1.printStackTrace();
        }
      }

      // next, find the categories available in each non English language
      Map<String, Set<String>> langOptions2 = new TreeMap();
      // Database keys are the category identifiers that the next loop tests against each
      // language's titles.
      List<String> allCategories = ((MyApp) getApplication()).getTracker().getDatabase().keyList();

      // loop through all languages
      for(Iterator<String> it = ((MyApp) getApplication()).languages.iterator(); it.hasNext();) {
        String lang = it.next();
        // skip English based languages
        if(lang.equals("en")) {
          continue;
        }

        if(!langOptions2.keySet().contains(lang)) {
          langOptions2.put(lang, new TreeSet());
        }

        for(Iterator it2 = allCategories.iterator(); it2.hasNext();) {
          String asciiKey = (String) it2.next();
          String answerName = AppHelper.decodeUnderscores(asciiKey);
          String englishWikiUrl = ((MyApp) getApplication()).getTracker().getIndex().getWikiUrl(answerName, "en");

          // Each category is mapped to its English wiki URL, and the title after
          // wikipedia.org/wiki/ is compared with the titles read for the language. Only categories
          // found there are kept for that language.
          String englishWikiTitle = englishWikiUrl.split("wikipedia.org/wiki/")[1];
          // if this category is available in the targeted language,
          // add it to the list
          if(langOptions.get(lang).contains(englishWikiTitle)) {
            langOptions2.get(lang).add(asciiKey);
          }
        }
      }

      // reverse langOptions2 so that the categories are the keys and the
      // langs are the values
      Map<String, Set<String>> langOptions3 = new TreeMap();
      // Inverts language → categories into category → languages, for example {de:[X], fr:[X,Y]}
      // becomes {X:[de,fr], Y:[fr]}. TreeMap and TreeSet keep both levels sorted.
      for(Iterator it = langOptions2.keySet().iterator(); it.hasNext();) {
        String key = (String) it.next();
        Set<String> questionSet = langOptions2.get(key);

        for(Iterator it2 = questionSet.iterator(); it2.hasNext();) {
          String cat = (String) it2.next();
          if(!langOptions3.keySet().contains(cat)) {
            langOptions3.put(cat, new TreeSet());
          }
          langOptions3.get(cat).add(key);
        }
      }

      // langOptions3 now is cat:[langs]

      // convert langOptions3 into list of tagGroups
      List<TagGroup> tagGroups = new ArrayList();

      for(Iterator it = langOptions3.keySet().iterator(); it.hasNext();) {
        String catName = (String) it.next();
        Set langs = langOptions3.get(catName);

        TagGroup tg = new TagGroup();
        tg.name = catName;
        tg.tags = langs;
        tagGroups.add(tg);
      }

      // Sorted by TagGroup's own ordering, and the position after sorting becomes each category's
      // rank below.
      Collections.sort(tagGroups);

      // The ranking map is also published as AppHelper.appCache, mapping each category name to its
      // 0-based position in the sorted list.
      Map<String, Integer> rankings = AppHelper.appCache = new HashMap<String, Integer>();
      int rank = 0;
      List<String> top40ish = new ArrayList();
      for(int i = 0; i < tagGroups.size(); i++) {
        TagGroup tagGroup = tagGroups.get(i);
        // missingTags collects the non-English languages that lack this category; it is only
        // printed.
        Set missingTags = new TreeSet();
        // loop through all languages
        for(Iterator it2 = langOptions2.keySet().iterator(); it2.hasNext();) {
          String lang = (String) it2.next();

          if(!tagGroup.tags.contains(lang)) {
            missingTags.add(lang);
          }
        }
        rankings.put(tagGroup.name, rank++);

        // stage the first 40 categories for download
        if(i < 40) {
          top40ish.add(tagGroup.name);
        }

        System.out.println(tagGroup.tags.size() + "  " + tagGroup.name + "  " + tagGroup.tags);
        System.out.println("\tmissing:" + missingTags.size() + "  " + missingTags);
      }

      // get the downloader set up and pre-filtered
      DownloadManager downloader = new DownloadManager(((MyApp) getApplication()).getApplicationContext(),
          ((MyApp) getApplication()).prefs, null, messageHandler, "quiz", true, "gameMan", 1);
      // The downloader is started before the category names are queued, with messageHandler passed
      // to it, and the worker then sleeps 9 s before going on.
      downloader.start();

      downloader.addAll(top40ish);

      try {
        Thread.sleep(9000);
      } catch(InterruptedException e) {
        e.printStackTrace();
      }

      System.out.println("toDownload:" + top40ish);
    }

    // Every screenshot-mode call, the first or a later one, continues here after a 2 s pause;
    // difficulty 95 and 6 threads are stored before startQuiz runs.
    try {
      Thread.sleep(2000);
    } catch(InterruptedException ie) {
      ie.printStackTrace();
    }

    PrefsStore.PrefsEditor spe = ((MyApp) getApplication()).prefs.edit();
    spe.putInt("difficulty", 95);
    spe.putInt("numThreads", 6);
    spe.commit();

    // pick the categories for the screenshot and downloads
    ((MyApp) getApplication()).getTracker().getGame().startQuiz(20);

    // The second stage is posted to the menu root and then moved to a new thread, so it starts
    // after the current UI work while its sleeps stay off the UI thread.
    findViewById(R.id.menuparent).post(new Runnable() {
      public final void run() {
        new Thread(new Runnable() {
          public final void run() {
            int triedCount = 0;
            Log.e("wtf", "starting run!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

            // After this pause the stored needToRunGallery flag (default true) is read and
            // flipped, so successive resumes alternate between opening the gallery and starting a
            // game.
            try {
              Thread.sleep(2000);
            } catch(InterruptedException ie) {
              ie.printStackTrace();
            }

            // toggle the needToRunGallery value
            boolean needToRunGallery = ((MyApp) getApplication()).prefs.getBoolean("needToRunGallery", true);
            ((MyApp) getApplication()).prefs.edit().putBoolean("needToRunGallery", !needToRunGallery)
                .commit();
            String prevLang = ((MyApp) getApplication()).prefs.getString("language", "");
            Log.v("wtf", "language11:" + prevLang);

            if(needToRunGallery) {
              Log.e("wtf", "needToRunGallery -------------------------------------------");
              // open gallery

              // select a new language, one that hasnt been considered yet
              // if it has been tried then select something else
              if(((MyApp) getApplication()).prefs.getString("triedLanguages", "").contains(prevLang)) {
                // Reached only when the current language already appears in the comma-joined
                // triedLanguages string. The deduplicated, shuffled list is scanned, and the first
                // entry not yet tried becomes the language, with a fresh GameManager.
                List<String> languageList = new ArrayList();
                for(String language : ((MyApp) getApplication()).languages) {
                  if(!languageList.contains(language)) {
                    languageList.add(language);
                  }
                }

                Collections.shuffle(languageList);
                for(Iterator it = languageList.iterator(); it.hasNext();) {
                  String lang = (String) it.next();
                  ((MyApp) getApplication()).getTracker().rebuildDatabaseAsync();
                  if(!((MyApp) getApplication()).prefs.getString("triedLanguages", "").contains(lang)) {
                    ((MyApp) getApplication()).prefs.edit().putString("language", lang).commit();
                    Log.v("wtf", "language22:" + lang);

                    try {
                      Thread.sleep(1000);
                    } catch(InterruptedException ie) {
                      ie.printStackTrace();
                    }

                    GameManager gm = new GameManager((MyApp) getApplication());
                    ((MyApp) getApplication()).getTracker().setGame(gm);
                    break;
                  }
                  triedCount++;
                  // Each entry already tried adds one to the count; once the count reaches the
                  // size of the languages collection, the thread returns without opening the
                  // gallery.
                  if(triedCount == ((MyApp) getApplication()).languages.size()) {
                    return;
                  }
                }
              }

              Intent intent = new Intent(activity, GalleryAct.class);
              startActivity(intent); // launch the thumbnail gallery
            } else {
              // The game branch first appends the current language to triedLanguages, so the next
              // gallery pass picks another one.
              Log.e("wtf", "DONT needToRunGallery -------------------------------------------");
              ((MyApp) getApplication()).prefs.edit()
                  .putString("triedLanguages", ((MyApp) getApplication()).prefs.getString("triedLanguages", "") + ","
                      + prevLang).commit();

              // prepare the game manager
              GameManager gm = new GameManager((MyApp) getApplication());
              ((MyApp) getApplication()).getTracker().setGame(gm);

              try {
                Thread.sleep(200);
              } catch(InterruptedException ie) {
                ie.printStackTrace();
              }

              // pick the categories for the screenshot and downloads
              ((MyApp) getApplication()).getTracker().getGame().startQuiz(20);

              try {
                Thread.sleep(5000);
              } catch(InterruptedException ie) {
                ie.printStackTrace();
              }

              Intent intent = new Intent();
              intent.setClass(activity, ShowImage.class);

              // A non-empty language gets 30 questions, and an empty one gets 50.
              if(!prevLang.equals("")) {
                ((MyApp) getApplication()).getTracker().getGame().setRequiredCorrect(30);
              } else {
                ((MyApp) getApplication()).getTracker().getGame().setRequiredCorrect(50);
              }

              ((MyApp) getApplication()).getTracker().getGame().awaitQuestions();

              try {
                Thread.sleep(100);
              } catch(InterruptedException ie) {
                ie.printStackTrace();
              }

              // The menu finishes itself before ShowImage starts, so leaving the game does not
              // return to this instance.
              activity.finish();
              startActivity(intent); // launch imageshow screen to start a new game
            }
          }
        }).start();
      }

    });
  }

  /**
   * Set up the menu screen: buttons, scores, news, ads and any open popups.
   */
  public final void initializeUI2() {
    // Captured once and shared by the rankings check and the low-disk check below.
    long now = System.currentTimeMillis();
    Log.v("wtf", getClass().getSimpleName() + " initializeUI()");

    // Old news and ad views are removed before the holders are looked up again, because
    // onConfigurationChanged may have inflated the layout anew.
    if(newsHolder != null) {
      newsHolder.removeAllViews();
    }
    newsHolder = (LinearLayout) findViewById(R.id.newsHolderLL);

    if(adView != null) {
      adView.refresh();
    }
    if(adHolder != null) {
      adHolder.removeAllViews();
    }
    adHolder = (LinearLayout) findViewById(R.id.adHolder);
    // Paid users get no banner. Otherwise the holder is shown and a new AdContainer is added to it
    // 10 ms later.
    if(((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      adHolder.setVisibility(View.GONE);
    } else if(!((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      adHolder.setVisibility(View.VISIBLE);
      adHolder.postDelayed(new Runnable() {

        @Override
        public final void run() {
          adView = new AdContainer(activity, ((MyApp) getApplication()).prefs);
          adHolder.addView(adView);
        }
      }, 10);
    }

    findViewById(R.id.menuparent).postDelayed(new Runnable() {

      @Override
      public final void run() {
        // Built 50 ms after this method runs, with the current contentTop; it then starts its own
        // refresher.
        newsView = new NewsView(activity, ((MyApp) getApplication()).prefs, contentTop);
        newsHolder.addView(newsView);
        newsView.restartRefresher();
      }
    }, 50);

    menuButtons.clear();
    Display display = getWindowManager().getDefaultDisplay();
    screenHeight = display.getHeight();
    screenWidth = display.getWidth();

    startButton = (Button) findViewById(R.id.startButton);
    startButton.setText(getResources().getString(R.string.menuButton1Text));
    menuButtons.add(startButton);
    searchButton = (Button) findViewById(R.id.searchButton);
    searchButton.setText(getResources().getString(R.string.menuButton2Text));
    menuButtons.add(searchButton);
    showScoresButton = (Button) findViewById(R.id.showScoresButton);
    showScoresButton.setText(getResources().getString(R.string.menuButton3Text));
    menuButtons.add(showScoresButton);
    showMenuButton = (Button) findViewById(R.id.showMenuButton);
    showMenuButton.setText(getResources().getString(R.string.menu));
    menuButtons.add(showMenuButton);

    // This activity takes both click and long-click events from all four buttons; onLongClick
    // decides which presses it consumes.
    for(Iterator it = menuButtons.iterator(); it.hasNext();) {
      Button button = (Button) it.next();
      button.setOnClickListener(this);
      button.setOnLongClickListener(this);
      button.setPadding(1, 1, 1, 1);
    }

    findViewById(R.id.menuparent).setBackgroundColor(Color.DKGRAY);

    // the space each menu button may take, smaller when the ad banner shows
    int orientation = getResources().getConfiguration().orientation;
    int fittingWidth;
    int fittingHeight;
    // Landscape example, 1280x720: the width is 313 px (1280 × 0.24527) and the height 199 px (720
    // × 0.2769), or 178 px after the 20.7675 deduction when the app is neither paid nor gifted.
    if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
      fittingWidth = (int) (screenWidth * 0.24527f);
      int fullHeight = (int) (screenHeight * 0.2769f);
      fittingHeight = !((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)
          && !((MyApp) getApplication()).prefs.getBoolean(AppHelper.isGiftVersionKey, false)
              ? (int) (fullHeight - 20.7675f) : fullHeight;
    } else {
      // Portrait example, 720x1280: 350 px wide and 309 px high, or 290 px after subtracting
      // 18.112501 for a user who is neither paid nor gifted.
      fittingWidth = (int) (screenWidth * 0.487f);
      fittingHeight = (int) (screenHeight * 0.2415f);
      if(!((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)
          && !((MyApp) getApplication()).prefs.getBoolean(AppHelper.isGiftVersionKey, false)) {
        fittingHeight = (int) (fittingHeight - 18.112501f);
      }
    }

    float newFontSize = ((MyApp) getApplication()).prefs.getInt("hts", 100) * 2;

    // figure out the smallest font size that fits every button
    for(Iterator it = menuButtons.iterator(); it.hasNext();) {
      // The same shrink-to-fit as updateScores: the size starts at twice hts, and the minimum is
      // kept, so all four buttons get one size that fits the tightest label.
      Button button = (Button) it.next();
      float fittingSize = AppHelper.findFittingTextSize(this, button.getText().toString(), fittingWidth, fittingHeight, 8,
          newFontSize, 0.61f, 0.61f, 0.75f);
      newFontSize = Math.min(fittingSize, newFontSize);
    }

    for(Iterator it = menuButtons.iterator(); it.hasNext();) {
      Button button = (Button) it.next();
      button.setTextSize(newFontSize);
    }

    // The score views are rebound here, so updateScores has to run after this point; the end of
    // this method posts that call 20 ms later.
    scoreViews.clear();
    lastGameScoreText = (TextView) findViewById(R.id.textViewScore1);
    scoreViews.add(lastGameScoreText);
    lastGamePercText = (TextView) findViewById(R.id.textViewScore2);
    scoreViews.add(lastGamePercText);
    bestScoreText = (TextView) findViewById(R.id.textViewScore3);
    scoreViews.add(bestScoreText);

    // Default case: the news shows unless showNews is false. In the blackberry and slideme modes
    // the preference defaults to false instead, so for example slideme with nothing stored hides
    // the news.
    boolean showNews = ((MyApp) getApplication()).prefs.getBoolean("showNews", true);
    boolean showNewsForMarket = ((MyApp) getApplication()).marketMode.equals("blackberry")
        ? ((MyApp) getApplication()).prefs.getBoolean("showNews", false) : showNews;
    if(((MyApp) getApplication()).marketMode.equals("slideme")
        ? !((MyApp) getApplication()).prefs.getBoolean("showNews", false) : !showNewsForMarket) {
      newsHolder.setVisibility(View.GONE);
    } else {
      newsHolder.setVisibility(View.VISIBLE);
    }

    // Rankings are refreshed only when more than 180,000 ms (3 minutes) have passed since
    // lastTimeRankingsRefreshed and the network preference is not roaming.
    if(((MyApp) getApplication()).prefs.getLong("lastTimeRankingsRefreshed") + 180000L < now
        && !((MyApp) getApplication()).prefs.getString("network", "none").equals("roaming")) {
      ((MyApp) getApplication()).getRankingsRefresher().recordRankingsRefresh();
    }

    // rebuild the popups that were showing
    if(mainMenuDialog != null && mainMenuDialog.isShowing()) {
      // Popups that were open are dismissed and rebuilt, so they take the new screen width and
      // orientation; the stats popup below is only dismissed.
      mainMenuDialog.dismiss();
      showMainMenuPopup();
    }
    if(otherMenuDialog != null && otherMenuDialog.isShowing()) {
      otherMenuDialog.dismiss();
      showOtherMenuPopup();
    }
    if(aboutDialog != null && aboutDialog.isShowing()) {
      aboutDialog.dismiss();
      showAboutPopup();
    }
    if(contactDialog != null && contactDialog.isShowing()) {
      contactDialog.dismiss();
      showContactPopup();
    }
    if(gameSetupDialog != null && gameSetupDialog.isShowing()) {
      gameSetupDialog.dismiss();
      showGameSetupPopup();
    }
    if(statsDialog != null && statsDialog.isShowing()) {
      statsDialog.dismiss();
    }
    if(pendingDialog != null && pendingDialog.isShowing()) {
      pendingDialog.dismiss();
      // A showing pendingDialog is replaced by a newly built game setup popup, with the same
      // sizing, fresh GameManager and 30 ms delay as showGameSetupPopup.
      SelectGamePopup inflatedView = new SelectGamePopup(this, ((MyApp) getApplication()));

      int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
      float defaultDpi = 38;
      float scalingFactor = dpi / defaultDpi;

      PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
      wrapper.setContent(inflatedView);

      gameSetupDialog = new Dialog(this, android.R.style.Theme_InputMethod);
      gameSetupDialog.setContentView(wrapper);

      final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(gameSetupDialog.getWindow().getAttributes());
      float dialogPercentSize = 0.97f;
      if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        dialogPercentSize = 0.68f;
      }
      params.width = (int) (screenWidth * dialogPercentSize);
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;

      GameManager gm = new GameManager((MyApp) getApplication());
      ((MyApp) getApplication()).getTracker().setGame(gm);

      findViewById(R.id.menuparent).postDelayed(new Runnable() {

        @Override
        public final void run() {
          gameSetupDialog.show();
          gameSetupDialog.getWindow().setAttributes(params);
        }
      }, 30);
    }

    // The rate popup takes priority. The low-disk warning is only considered when it is not due.
    if(AppHelper.shouldBugUser(((MyApp) getApplication()).prefs, ((MyApp) getApplication()).marketMode)) {
      showAboutPopup();
    } else if(now - ((MyApp) getApplication()).prefs.getLong(AppHelper.timeOfLastLowDiskWarningKey) > 1800000L
        && !StorageHelper.hasEnoughStorage(((MyApp) getApplication()).prefs)) {
      // The low-disk warning is shown at most once per 30 minutes (1,800,000 ms). Its timestamp is
      // written at once, before the posted warning appears.
      findViewById(R.id.menuparent).post(new Runnable() {

        @Override
        public final void run() {
          AppHelper.showLowDiskSpaceWarning(activity);
        }
      });
      ((MyApp) getApplication()).prefs.edit().putLong(AppHelper.timeOfLastLowDiskWarningKey, now).commit();
    }

    // show the welcome message once per version
    String firstRunKey = "firstRun" + getResources().getString(R.string.version);
    // The default of true means a version string never seen before shows the welcome. The key is
    // cleared right away, and the screenshot market mode never shows it.
    if(((MyApp) getApplication()).prefs.getBoolean(firstRunKey, true)
        && !((MyApp) getApplication()).marketMode.equals("screenshot")) {
      findViewById(R.id.menuparent).post(new Runnable() {

        @Override
        public final void run() {
          AppHelper.showAlertDialog(null, "", getResources().getString(R.string.welcome), activity);
        }
      });
      ((MyApp) getApplication()).prefs.edit().putBoolean(firstRunKey, false).commit();
    }

    findViewById(R.id.menuparent).postDelayed(new Runnable() {

      @Override
      public final void run() {
        updateScores();
      }
    }, 20);
  }

  /**
   * Only the three rank keys and the two version flags cause work; every other key is ignored.
   */
  @Override
  public final void onKeyChanged(String key) {
    if(key.equals("lastGameRank") || key.equals("bestRankForAllTime") || key.equals("bestRankForToday")) {
      // a change in the game rank means the scores visual histograms
      // need to be updated
      // instead of directly updating them, send a message to the handler and
      // it will be executed later. This allows us to call this method from
      // non GUI threads without getting android exceptions.
      Message message = messageHandler.obtainMessage();
      // Must equal the text that the handler compares with equalsIgnoreCase.
      message.obj = "updateScores";
      messageHandler.sendMessage(message);
    } else if(key.equals(AppHelper.isPaidVersionKey) || key.equals(AppHelper.isGiftVersionKey)) {
      // need to change the buy button. get back into initializeUI2() via
      // handler to do this
      Message message = messageHandler.obtainMessage();
      message.obj = "initui";
      messageHandler.sendMessage(message);
    }
  }

  /**
   * Stores the field's whole text on every edit, so the saved code matches what is typed even if
   * the dialog is closed without confirming. Edits to any other Editable are ignored.
   */
  @Override
  public void afterTextChanged(Editable s) {
    // used by enter unlock code popup
    if(unlockCodeField != null && s == unlockCodeField.getEditableText()) {
      ((MyApp) getApplication()).prefs.edit().putString("unlockCode", s.toString()).commit();
    }
  }

  /**
   * Unlike the other popups it has a fixed height, and it is 92% of the width in portrait or 62%
   * in landscape. initializeUI2 dismisses it without rebuilding it.
   */
  public final void showStatsPopup() {
    CategoriesView inflatedView = new CategoriesView(this, ((MyApp) getApplication()).prefs);

    float dialogPercentSize = 0.92f; // percent of the screen that the dialog
                                     // should
    // be. ( this gets modified for landscape
    // mode)
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      dialogPercentSize = 0.62f;
    }

    // figure out dpi for highdef layout
    int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
    float defaultDpi = 38;
    float scalingFactor = dpi / defaultDpi;

    PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
    wrapper.setContent(inflatedView);

    statsDialog = new Dialog(this, android.R.style.Theme_InputMethod);
    statsDialog.setContentView(wrapper);

    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(statsDialog.getWindow().getAttributes());
    params.width = (int) (screenWidth * dialogPercentSize);
    // 86% of the screen height, for example 1280 px gives 1100 px.
    params.height = (int) (screenHeight * 0.86f);

    findViewById(R.id.menuparent).post(new Runnable() {

      @Override
      public final void run() {
        statsDialog.show();
        statsDialog.getWindow().setAttributes(params);
      }
    });
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  
  }

  /**
   * The widest popup: 97% of the width in portrait and 68% in landscape, for example 720 px gives
   * 698 px. It is shown 30 ms after the new GameManager is in place.
   */
  public final void showGameSetupPopup() {
    SelectGamePopup inflatedView = new SelectGamePopup(this, ((MyApp) getApplication()));

    // figure out dpi for highdef layout
    int dpi = ((MyApp) getApplication()).prefs.getInt("width", 100);
    float defaultDpi = 38;
    float scalingFactor = dpi / defaultDpi;

    PopupBorderWrapper wrapper = new PopupBorderWrapper(this, scalingFactor);
    wrapper.setContent(inflatedView);

    gameSetupDialog = new Dialog(this, android.R.style.Theme_InputMethod);
    gameSetupDialog.setContentView(wrapper);

    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom(gameSetupDialog.getWindow().getAttributes());
    float dialogPercentSize = 0.97f; // percent of the screen that the dialog
    // should be. ( this gets modified for
    // landscape mode)
    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      dialogPercentSize = 0.68f;
    }
    params.width = (int) (screenWidth * dialogPercentSize);

    params.height = WindowManager.LayoutParams.WRAP_CONTENT;

    // before we show the popup, set up a fresh game manager
    GameManager gm = new GameManager((MyApp) getApplication());
    ((MyApp) getApplication()).getTracker().setGame(gm);

    findViewById(R.id.menuparent).postDelayed(new Runnable() {

      @Override
      public final void run() {
        gameSetupDialog.show();
        gameSetupDialog.getWindow().setAttributes(params);
      }
    }, 30);
  }

  /**
   * Free users may get an exit offer. pickAdNetwork with close chooses a network or returns null;
   * the show time is saved on a background thread, and only the mobilecore choice opens an offer
   * wall here. The back action then proceeds in every case.
   */
  @Override
  public void onBackPressed() {
    if(!((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      // show one of the external advertisements if appropriate
      String adNet = AppHelper.pickAdNetwork("close", (MyApp) getApplication());
      if(adNet != null) {
        new Thread(new Runnable() {

          @Override
          public final void run() {
            ((MyApp) getApplication()).prefs.edit()
                .putLong("timeOfAppbrainLastShow", System.currentTimeMillis()).commit();
          }
        }).start();
        // Only mobilecore is handled on back; any other chosen network still has its show time
        // recorded.
        if(adNet.equals("mobilecore")) {
          MobileCore.showOfferWall(this, null);
        }
      }
    }
    super.onBackPressed();
  }

  /**
   * The onClick event for the popup menus
   */
  @Override
  public void onClick(View view) {
    // Views are matched by identity against the button fields, which hold the buttons of the most
    // recently built popups. Each rebuild reassigns them, so a click from an older popup instance
    // matches nothing.
    if(view == startButton) {
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "menu start button clicked");
      showGameSetupPopup();
    } else if(view == searchButton) {
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "menu search button clicked");
      // call the thumbnail gallery page
      Intent intent = new Intent(this, GalleryAct.class);
      startActivity(intent);
    } else if(view == showScoresButton) {
      // the other menu button was clicked
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "menu scores button clicked");
      showOtherMenuPopup();
    } else if(view == showMenuButton) {
      // the menu button was clicked
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "menu menu button clicked");
      showMainMenuPopup();
    } else if(view == aboutButton) {
      // skip showing this about menu if we are in special gplay build mode
      if(!((MyApp) getApplication()).isSpecialBuild || !((MyApp) getApplication()).hasStoreFlag) {
        // Skipped only when the app is both a special build and has the store flag.
        AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "sub menu about button clicked");
        Intent intent = new Intent(this, WebViewActivity.class);

        String url = getResources().getString(R.string.default_gplay_data_path1);
        if(((MyApp) getApplication()).marketMode.equals("amazon")) {
          url = getResources().getString(R.string.default_amazon_data_path1);
        } else if(((MyApp) getApplication()).marketMode.equals("nook")) {
          url = getResources().getString(R.string.default_nook_data_path1);
        } else if(((MyApp) getApplication()).marketMode.equals("androidpit")) {
          url = getResources().getString(R.string.default_androidpit_data_path1);
        } else if(((MyApp) getApplication()).marketMode.equals("blackberry")) {
          url = getResources().getString(R.string.default_blackberry_data_path1);
        } else if(((MyApp) getApplication()).marketMode.equals("slideme")) {
          url = getResources().getString(R.string.default_slideme_data_path1);
        }
        // The per-market default path applies only when no dataPath1 preference is stored;
        // about3.html is appended in both cases.
        url = ((MyApp) getApplication()).prefs.getString("dataPath1", url) + "about3.html";
        intent.putExtra("url", url);
        startActivity(intent);
      }
    } else if(view == settingsButton) {
      // go to settings screen
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "sub menu settings button clicked");
      Intent intent = new Intent(this, DataMan.class);
      startActivity(intent);
    } else if(view == moreAppsButton) {
      // more apps button clicked
      Intent intent = new Intent(this, MoreApps.class);
      startActivity(intent);
    } else if(view == shareAppButton) {
      // share button clicked
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "sub menu share app button clicked");

      // build url list by hand
      StringBuilder sb = new StringBuilder();

      // Same shareUrls format as in showMainMenuPopup, but each uncommented line longer than one
      // character becomes plain text, Label : target, on its own line.
      String shareUrls = ((MyApp) getApplication()).prefs.getString("shareUrls", "");
      if(shareUrls.length() > 0) {
        String[] lines = shareUrls.split("\n");
        for(int i = 0; i < lines.length; i++) {
          String line = lines[i].trim();
          if(line.startsWith("#")) {
            continue;
          }
          // A line without :: throws on index 1 and is dropped by the catch.
          if(line.length() > 1) {
            try {
              sb.append(line.split("::")[0] + " : " + line.split("::")[1] + "\n");
            } catch(Exception ex) {
              ex.printStackTrace();
            }
          }
        }
      }

      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");

      intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
      intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
      startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendWith)));
    } else if(view == contactButton) {
      // contact dev
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "sub menu contact dev button clicked");

      showContactPopup();
    } else if(view == rateButton) {
      // rate button
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "sub menu rate button clicked");
      rateApp();
    } else if(view == buyFullButton) {
      // paid version button
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "sub menu buy full version button clicked");

      if(((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
        AppHelper.showCenteredToast(this, "You already have the full version");
      }

      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse("market://details?id=" + getResources().getString(R.string.gplay_key)));
      startActivity(i);

    } else if(view == gameReviewButton) {
      // review the previous game
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "game review button clicked");

      // Saved games are the app's private files named gameQuestions followed by a number. A
      // TreeMap keyed by that number lists them in ascending order, for example gameQuestions2
      // before gameQuestions10.
      String[] files = fileList();
      Map<Integer, String> sortedFiles = new TreeMap();
      for(int i = 0; i < files.length; i++) {
        if(files[i].startsWith("gameQuestions")) {
          sortedFiles.put(Integer.valueOf(files[i].replace("gameQuestions", "")), files[i]);
        }
      }

      List<String> opts = new ArrayList();
      // use the gameQuestions first
      for(Iterator it = sortedFiles.keySet().iterator(); it.hasNext();) {
        Integer gameIdKey = (Integer) it.next();
        String opt = "Game " + gameIdKey;
        String id = "gameMetaData" + gameIdKey;
        // Metadata is one space-separated string of key:value fields; double spaces are turned
        // into single ones before the split.
        String meta = ((MyApp) getApplication()).gamePrefs.getString(id, "");
        meta = meta.replace("  ", " ").trim();
        String[] metaFields = meta.split(" ");
        String numQ = "";
        String score = "";
        String percCorrect = "";
        String difficultyNum = "";
        for(String field : metaFields) {
          if(field.startsWith("length:")) {
            numQ = field.replace("length:", "");
          } else if(field.startsWith("difficulty:")) {
            difficultyNum = field.replace("difficulty:", "") + "%";
          } else if(field.startsWith("score:")) {
            score = field.replace("score:", "");
            try {
              // The stored score is divided by 100 and rounded, for example 12345 shows as 123; an
              // unparsable value is shown as read.
              score = (int) Math.round(Double.valueOf(score) / 100) + "";
            } catch(Exception ex) {
              ex.printStackTrace();
            }
          } else if(field.startsWith("percCorrect:")) {
            percCorrect = field.replace("percCorrect:", "");
          }
        }

        // Example label: Game 7   n:20  d:95%  s:123  c:80%.
        opt = "Game " + gameIdKey + "   n:" + numQ + "  d:" + difficultyNum + "  s:" + score + "  c:" + percCorrect
            + "%";
        opts.add(opt);
      }

      {
        Dialog dialog;

        AlertDialog.Builder builder = new AlertDialog.Builder(Menu.this);
        builder.setTitle("Choose a game");

        builder.setNeutralButton("cancel", new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        });

        final CharSequence[] items = new CharSequence[opts.size()];
        for(int i = 0; i < opts.size(); i++) {
          items[i] = opts.get(i);
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            // The id is recovered by splitting the label on single spaces; splits[1] is the number
            // after Game, so the label must keep that prefix.
            String splits[] = items[item].toString().split(" ");
            String id = splits[1];
            Intent intent = new Intent();
            intent.setClass(activity, GameReview.class);
            intent.putExtra("passedGameId", id);
            startActivity(intent);
          }
        });

        dialog = builder.create();
        dialog.show();

      }

    }
  }

  /**
   * Rebuilds the screen in place: the layout is inflated again, and initializeUI2 rebinds every
   * view, recomputes sizes and rebuilds open popups for the new orientation.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Log.v("wtf", getClass().getSimpleName() + " onConfig changed()");

    setContentView(R.layout.menu);
    initializeUI2();
  }

  /**
   * Registers the prefs listener, stores screen metrics and starts session tracking, all before
   * the first onResume builds the UI.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.menu);

    findViewById(R.id.menuparent).post(new Runnable() {

      public final void run() {
        //get the top of the content
        Rect r = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(r);

        // Measured in a posted Runnable, because a view's getTop is only set once layout has run.
        contentTop = window.findViewById(android.R.id.content).getTop();
      }
    });

    ((MyApp) getApplication()).prefs.addListener(this);

    // store old screen size and other metrics
    Display display = getWindowManager().getDefaultDisplay();
    screenHeight = display.getHeight();
    screenWidth = display.getWidth();

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    PrefsStore.PrefsEditor prefsEditor = ((MyApp) getApplication()).prefs.edit();
    prefsEditor.putInt("dpi", metrics.densityDpi);
    // width stores the shorter side and height the longer, whatever the orientation, for example
    // 1280x720 in landscape stores 720 and 1280; the popup scale is derived from width.
    prefsEditor.putInt("width", Math.min(screenWidth, screenHeight));
    prefsEditor.putInt("height", Math.max(screenWidth, screenHeight));
    prefsEditor.commit();

    // An sts value of -1 means the screen-size stats have not been sent yet.
    if(((MyApp) getApplication()).prefs.getInt("sts", -1) == -1) {
      // if the new stats value has not been set (first run or initial
      // installation) then set it now
      AppHelper.sendScreenSizeStats(this, ((MyApp) getApplication()).prefs);
    }

    // start the session tracking in the background
    findViewById(R.id.menuparent).post(new Runnable() {

      public final void run() {
        new Thread(new Runnable() {

          public final void run() {
            try {
              // The session start is posted until after layout and then runs on its own thread
              // after a 10 ms sleep.
              Thread.sleep(10);
            } catch(InterruptedException e1) {
              e1.printStackTrace();
            }
            ((MyApp) getApplication()).startSessionTracking();
          }
        }).start();
      }
    });

  }

  /**
   * Entries are added by title alone, and onOptionsItemSelected tells them apart by comparing the
   * same title strings.
   */
  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu) {
    menu.add(getResources().getString(R.string.settings));

    if(((MyApp) getApplication()).marketMode.equals("gplay")) {
      if(!((MyApp) getApplication()).prefs.getString("unlockPackage1", "none").equals("none")) {
        ((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false);
      }
    }

    // The rate entry appears only after at least one game has started.
    if(((MyApp) getApplication()).prefs.getInt("gamesStarted", 0) > 0) {
      menu.add(getResources().getString(R.string.rate_us));
    }
    menu.add(getResources().getString(R.string.contactDeveloper));

    menu.add(getResources().getString(R.string.moreApps));

    return true;
  }

  /**
   * Returns true only for presses it handles, which keeps the normal click from following. The buy
   * button always does; start, search and scores do only in builds signed with the debug key.
   */
  @Override
  public boolean onLongClick(View view) {
    boolean b = false;

    // prompt for keycode to unlock the purchase
    if(view == buyFullButton) {
      // A new EditText is made on each long press, prefilled with the saved code, and this
      // activity watches it so every edit is stored.
      b = true;

      AlertDialog.Builder x = new AlertDialog.Builder(this);
      x.setMessage("Enter the code and return to menu.  Please note that you only have 3 attempts.");
      unlockCodeField = new EditText(this);
      unlockCodeField.setText(((MyApp) getApplication()).prefs.getString("unlockCode", ""));
      x.setView(unlockCodeField);
      unlockCodeField.addTextChangedListener(this);
      x.show();
    } else {
      // Debug-signed builds only: a long press on start logs the getMpId result, and a long press
      // on search or scores is consumed with no other effect.
      boolean isDebuggable = AppHelper.isSignedWithDebugKey(((MyApp) getApplication()));
      if(isDebuggable) {
        // this is a debug build
        if(view == startButton) {
          b = true;
          ((MyApp) getApplication()).prefs.getBoolean("isTestDevice", false);

          String json = AppHelper.getMpId(activity);
          Log.v("wtf", "mobub:" + json);

        } else if(view == searchButton || view == showScoresButton) {
          b = true;

        }
      }
    }

    return b;

  }

  /**
   * Items are matched by title against the same string resources used when the menu was built;
   * every selection returns true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if(item.getTitle().equals(getResources().getString(R.string.settings))) {
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "top menu settings button clicked");
      Intent intent = new Intent(this, DataMan.class);
      startActivity(intent);
    } else if(item.getTitle().equals(getResources().getString(R.string.remove_ads))) {
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "top menu buy full version button clicked");
      // show ad for ourselves
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse("market://details?id=" + getResources().getString(R.string.gplay_key)));
      startActivity(i);
    } else if(item.getTitle().equals(getResources().getString(R.string.rate_us))) {
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "top menu rate button clicked");
      rateApp();
    } else if(item.getTitle().equals(getResources().getString(R.string.contactDeveloper))) {
      AppHelper.showMessageIfVerbose("07", this, ((MyApp) getApplication()), "top menu contact dev button clicked");
      showContactPopup();
    } else if(item.getTitle().equals(getResources().getString(R.string.moreApps))) {
      // more apps button clicked
      Intent intent = new Intent(activity, MoreApps.class);
      startActivity(intent);
    }
    return true;
  }

  /**
   * Records the pause with the app, refreshes the banner, drops the news view, and dismisses the
   * about, contact, game setup and stats popups if they are showing. onResume rebuilds the screen
   * afterwards.
   */
  @Override
  protected void onPause() {
    super.onPause();
    ((MyApp) getApplication()).recordActivityPause(this);

    // refresh the banner ad view if it exists
    if(adView != null) {
      adView.refresh();
    }
    if(newsHolder != null) {
      newsHolder.removeAllViews();
    }
    if(newsView != null) {
      newsView.onResume();
    }

    if(aboutDialog != null && aboutDialog.isShowing()) {
      aboutDialog.dismiss();
    }
    if(contactDialog != null && contactDialog.isShowing()) {
      contactDialog.dismiss();
    }
    if(gameSetupDialog != null && gameSetupDialog.isShowing()) {
      gameSetupDialog.dismiss();
    }
    if(statsDialog != null && statsDialog.isShowing()) {
      statsDialog.dismiss();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // onCreate added this activity as a listener of the app-wide prefs
    ((MyApp) getApplication()).prefs.removeListener(this);
  }

  /**
   * Rebuilds the whole UI on every resume. For free users it then shows an interstitial or offer
   * wall chosen by pickAdNetwork with open, saving the show time on a background thread.
   */
  @Override
  protected void onResume() {
    Log.v("wtf", getClass().getSimpleName() + " onResume()");
    super.onResume();
    ((MyApp) getApplication()).resumeSession();
    AppHelper.showMessageIfVerbose("05", this, ((MyApp) getApplication()), "menu onResume()");

    // update the interface
    initializeUI2();

    if(!((MyApp) getApplication()).prefs.getBoolean(AppHelper.isPaidVersionKey, false)) {
      // show an external advertisement if appropriate
      String adNet = AppHelper.pickAdNetwork("open", (MyApp) getApplication());
      if(adNet != null) {
        new Thread(new Runnable() {

          @Override
          public final void run() {
            ((MyApp) getApplication()).prefs.edit()
                .putLong("timeOfAppbrainLastShow", System.currentTimeMillis()).commit();
          }
        }).start();
        // appbrain is handled only here on open, while the back-press path handles only
        // mobilecore.
        if(adNet.equals("appbrain")) {
          AppBrain.getAds().showInterstitial(this);
        } else if(adNet.equals("mobilecore")) {
          MobileCore.showOfferWall(this, null);
        }
      }
    }

    // screenshot mode tasks, on a worker as they wait for the downloads
    new Thread(new Runnable() {
      // Returns at once unless the app is in screenshot mode.
      public final void run() {
        runFirstRunTasks();
      }
    }).start();

  }
  
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
