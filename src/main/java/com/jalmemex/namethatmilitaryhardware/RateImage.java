/*
 * Screen where a player rates one quiz image: marking it accurate or inaccurate, giving a star
 * rating and, when marking it inaccurate, typing a reason. The image file name and calling screen
 * arrive as intent extras in onCreate. onResume and configuration changes rebuild every view
 * reference through setUpViews, which also restores the draft reason saved in preferences under
 * "rating" plus the file name. Submitting validates the input, sends a text report through
 * Analytics and closes the screen.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.NumberFormat;

public class RateImage extends Activity implements TextWatcher,
View.OnClickListener, CompoundButton.OnCheckedChangeListener, RatingBar.OnRatingBarChangeListener {
  private String fileName;
  private String calledFrom;
  private ImageView ratedImageView;
  private CheckBox accurateCheckBox;
  private CheckBox inaccurateCheckBox;
  private RatingBar ratingBar;
  private EditText commentEditText;
  private Button submitButton;
  private Button cancelButton;

  private void setUpViews() {
    TextView textViewTitle = (TextView) findViewById(R.id.rateImageTextViewTitle);
    @SuppressWarnings("deprecation")
    int width = getWindowManager().getDefaultDisplay().getWidth();
    // The title font is fitted to 94% of the display width, e.g. 1080 px gives 1015 px; the other
    // controls derive their sizes from that result.
    int targetWidth = (int) (width * 0.94);
    float textSize = AppHelper.findFittingTextSize(this, textViewTitle
        .getText().toString(), targetWidth, 1000, 5, 500,
        1, 1, 0.25f);
    textViewTitle.setTextSize(textSize);

    ratedImageView = (ImageView) findViewById(R.id.imageViewRateImage);

    accurateCheckBox = (CheckBox) findViewById(R.id.checkBoxRateAccurate);
    accurateCheckBox.setOnCheckedChangeListener(this);
    accurateCheckBox.setTextSize(textSize * 0.89f);

    inaccurateCheckBox = (CheckBox) findViewById(R.id.checkBoxRateInaccurate);
    inaccurateCheckBox.setOnCheckedChangeListener(this);

    accurateCheckBox.setBackgroundColor(Color.BLACK);
    accurateCheckBox.setTextColor(Color.WHITE);
    inaccurateCheckBox.setBackgroundColor(Color.BLACK);
    inaccurateCheckBox.setTextColor(Color.WHITE);

    inaccurateCheckBox.setTextSize(textSize * 0.89f);

    ratingBar = (RatingBar) findViewById(R.id.ratingBarRateImage);
    ratingBar.setOnRatingBarChangeListener(this);

    commentEditText = (EditText) findViewById(R.id.editTextRateImage);
    // Removed first, so a resume does not attach the watcher twice.
    commentEditText.removeTextChangedListener(this);
    commentEditText.addTextChangedListener(this);

    // The reason box is shown only while "inaccurate" is ticked; onCheckedChanged keeps it in step
    // afterwards.
    if (!inaccurateCheckBox.isChecked()) {
      commentEditText.setVisibility(View.GONE);
    }

    commentEditText
    .setHint("Please say why. Please do not do this if you are not certain.");

    // Restores the draft that afterTextChanged saves on every edit, so a reason survives leaving
    // and reopening this image.
    commentEditText.setText(((MyApp) getApplication()).prefs.getString(
        "rating" + fileName, ""));

    if (((MyApp) getApplication()).marketMode.equals("nook")) {
      commentEditText.setTextColor(Color.BLACK);
    }

    submitButton = (Button) findViewById(R.id.buttonRateImageSubmit);
    submitButton.setOnClickListener(this);
    submitButton.setTextSize(textSize * 0.85f);

    cancelButton = (Button) findViewById(R.id.buttonRateImageCancel);
    cancelButton.setOnClickListener(this);
    cancelButton.setTextSize(textSize * 0.85f);

    // The thumbnail comes from the tracker's progress data, which getTracker creates on first use
    // if needed.
    Drawable thumbnail = ((MyApp) getApplication()).getTracker().getProgress().loadDrawable(fileName);
    ratedImageView.setImageDrawable(thumbnail);
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Only edits to the reason box are saved; the key includes the file name so each image keeps
    // its own draft.
    if (s == this.commentEditText.getText()) {
      String comment = this.commentEditText.getText().toString();
      ((MyApp) getApplication()).prefs.edit().putString("rating" + fileName,
          comment).commit();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count,
      int after) {
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The two boxes exclude each other: ticking one unticks the other. Unticking "accurate" leaves
    // the reason box unchanged.
    if (buttonView == accurateCheckBox) {
      if (isChecked) {
        inaccurateCheckBox.setChecked(false);
        commentEditText.setVisibility(View.GONE);
      }
    } else if (buttonView == inaccurateCheckBox) {
      if (!isChecked) {
        commentEditText.setVisibility(View.GONE);
      } else {
        commentEditText.setVisibility(View.VISIBLE);
        accurateCheckBox.setChecked(false);
      }
    }
  }

  @Override
  public void onClick(final View v) {
    if (v == submitButton) {
      // The report always names the caller and the file, then appends only the parts the player
      // filled in; the star rating is truncated to an int, so 3.5 becomes 3.
      String report = "called from " + calledFrom + " rate " + fileName + " ";
      if (ratingBar.getRating() != 0) {
        report += "rating=" + (int) ratingBar.getRating() + " ";
      }
      if (accurateCheckBox.isChecked()) {
        report += "verify=true ";
      }
      if (inaccurateCheckBox.isChecked()) {
        report += "inaccurate=true ";
        report += commentEditText.getText().toString() + " ";
      }

      // A reason shorter than 7 characters is refused, e.g. "blurry" (6) shows an error and
      // nothing is sent.
      if (inaccurateCheckBox.isChecked()
          && commentEditText.getText().toString().length() < 7) {
        AppHelper.showAlertDialog(null, getResources().getString(R.string.error),
            "Please say why the image is inaccurate, in at least 7 characters.", this);
      } else if (!inaccurateCheckBox.isChecked()
          && !accurateCheckBox.isChecked() && ratingBar.getRating() == 0) {
        AppHelper
        .showAlertDialog(
            null,
            "Error",
            "You didn't vote.  If you do not wish to vote, just press cancel.",
            this);
      } else {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(1);
        // Accuracy is scaled to a percentage with at most one fraction digit in the device locale,
        // e.g. 0.8734 is formatted as 87.3.
        report += " compositeScore:"
            + format.format(AppHelper
                .getAnswerAccuracy(((MyApp) getApplication()).prefs) * 100);
        Analytics.sendTimedStats(this, ((MyApp) getApplication()).prefs,
            0.25F, report);
        // show that it was confirmed
        AppHelper.showCenteredToast(this, this.getResources().getString(
            R.string.thankYou));
        try {
          // Sleeps on the UI thread for 200 ms before closing.
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        this.finish();
      }
    } else if (v == cancelButton) {
      this.finish();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The layout is inflated again, so setUpViews must run to rebind the fields and listeners to
    // the new views.
    setContentView(R.layout.rate_image);

    setUpViews();

  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rate_image);

    Bundle extras = getIntent().getExtras();
    // Both extras are required; a missing extras bundle makes the get calls fail.
    fileName = (String) extras.get("passedFileName");
    calledFrom = (String) extras.get("calledFrom");
    Log.v("wtf", "rateImage onCreate()  passedFileName is : " + fileName);
  }

  @Override
  protected void onPause() {
    super.onPause();

    ((MyApp) getApplication()).recordActivityPause(this);
  }

  @Override
  public void onRatingChanged(RatingBar ratingBar, float rating,
      boolean fromUser) {
    if (ratingBar == this.ratingBar) {
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    ((MyApp) getApplication()).resumeSession();

    if (((MyApp) getApplication()).prefs.getString(
        AppHelper.reportingVerbositiesKey, "").contains("05")) {
      Analytics.sendStats(this, ((MyApp) getApplication()).prefs,
          "rateImage onResume()");
    }

    // Views are bound here rather than in onCreate, after resumeSession has restarted session
    // timing.
    setUpViews();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }
}
