package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Popup window that allows the user to contact the app developer
 */
public final class ContactDevPopup extends LinearLayout implements TextWatcher, View.OnClickListener
{

	/** The PrefsStore stuff */
	PrefsStore settings;

	/** The EditText for user input and button for email sumbission */
	private EditText feedbackField;
	private ImageButton emailButton;
	private Button clearButton;

	/**
	 * Create the constructor for the popup
	 * 
	 * @param context
	 *            The context from which this popup window was called
	 * @param settings
	 *            The PrefsStore settings
	 */
	public ContactDevPopup(final Context context, final PrefsStore settings)
	{
		super(context);

		// Set settings
		this.settings = settings;

		// Inflate our xml popup menu to the specified context and set it as the
		// content view for this popup window
		final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.popup_contact_dev, this);

		// Set the contact via email button
		emailButton = (ImageButton) findViewById(R.id.buttonContactEmail);
		emailButton.setOnClickListener(this);

		clearButton = (Button) findViewById(R.id.buttonContactClear);
		clearButton.setOnClickListener(this);
		clearButton.setTextSize(settings.getInt("mts", 1) - 2);

		// Set the title
		((TextView) findViewById(R.id.contactDevTitle)).setTextSize(settings.getInt("lts", 1));
		((TextView) findViewById(R.id.contactDevTitle)).setText(context.getResources()
				.getString(R.string.contactDeveloperTitle));

		// Set the summary text
		((TextView) findViewById(R.id.contactDevSummary)).setTextSize(settings.getInt("mts", 1));
		((TextView) findViewById(R.id.contactDevSummary)).setText(context.getResources().getString(
				R.string.contactDeveloperDescription));

		// Set the edit text
		feedbackField = (EditText) findViewById(R.id.editTextEmailDev);
		// The listener is attached before the saved text is restored, so restoring the text also
		// writes it back to prefs.
		feedbackField.addTextChangedListener(this);
		feedbackField.setText(settings.getString("contactText", ""));
		feedbackField.setTextSize(settings.getInt("mts", 1));

		// On the "nook" market build, the input text is forced to black.
		if (getResources().getString(R.string.mode_market).equals("nook"))
		{
			feedbackField.setTextColor(Color.BLACK);
		}
	}

	@Override
	public void afterTextChanged(final Editable e)
	{
		// Only edits to this field's own buffer are saved, and each change is committed
		// immediately, so the draft survives closing the popup.
		if ((feedbackField != null) && (e == feedbackField.getEditableText()))
		{
			// Save the change to prefs
			settings.edit().putString("contactText", e.toString()).commit();
		}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after)
	{
		// Don't do anything
	}

	@Override
	public void onClick(final View v)
	{
		// Determine which button called the click
		if (v == emailButton)
		{
			// Get the feedback string
			final String feedback = feedbackField.getText().toString();

			// Make the email intent
			final Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[]
					{ getContext().getString(R.string.dev_email) });

			// Body of the email
			i.putExtra(Intent.EXTRA_TEXT, "" + feedback);

			// Get the market ID
			String marketID = "(Gp)";
			final String market = getResources().getString(R.string.mode_market);
			if (market.equals("nook"))
			{
				marketID = "(Nk)";
			}
			else if (market.equals("amazon"))
			{
				marketID = "(Am)";
			}
			else if (market.equals("androidpit"))
			{
				marketID = "(Ap)";
			}
			else if (market.equals("blackberry"))
			{
				marketID = "(BB)";
			}

			// Add our app name and version number to the email
			String version = "v:";
			try
			{
				version += getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}

			final String id = settings.getString("didHash", "");
			i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " " + marketID + " "
					+ version + " " + id);

			// Start the email activity
			getContext().startActivity(
					Intent.createChooser(i, getContext().getResources().getString(R.string.sendWith)));

			// Track that the contact with dev email button was clicked
			if (settings.getString(AppHelper.reportingVerbositiesKey, "").contains("07"))
			{
				Analytics.sendTimedStats(getContext(), settings, 0.2f, "sub menu contact dev email button clicked");
			}

		}
		else if (v == clearButton)
		{
			feedbackField.setText("");
		}
	}

	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count)
	{
		// Don't do anything
	}
}
