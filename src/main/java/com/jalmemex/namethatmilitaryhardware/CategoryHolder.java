package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Set;

/**
 * Holds a category's view and its information
 * 
 */
public final class CategoryHolder extends LinearLayout implements View.OnClickListener {
	private LinearLayout excludeLayout;
	private LinearLayout includeLayout;

	private CheckBox includeBox;
	private CheckBox excludeBox;

	private Set<String> includes;

	private Set<String> excludes;
	Handler updateHandler;
	Set<String> visibleCategories;

	private String categoryName;
	PrefsStore settings;
	private ImageButton expanderButton;
	LinearLayout subCategories;

	private TextView nameView;

	private boolean interactive = true;

	/**
	 * The includes and excludes sets are held by reference and changed in place on click, so every
	 * holder built with the same sets shares one selection state. visibleCategories decides whether
	 * the checkboxes are shown.
	 */
	public CategoryHolder(final Context context, final String categoryName, final int textSize,
			final PrefsStore settings, final Set<String> includedCategories, final Set<String> excludedCategories,
			final Handler updateHandler, final Set<String> visibleCategories) {
		super(context);

		// Inflate the xml layout
		final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.category, this);
		this.settings = settings;
		this.categoryName = categoryName;
		this.updateHandler = updateHandler;
		nameView = (TextView) findViewById(R.id.categoryHolderTextView);
		nameView.setText(categoryName);
		nameView.setTextSize(textSize);

		includeBox = (CheckBox) findViewById(R.id.categoryHolderCheckBoxInclude);
		excludeBox = (CheckBox) findViewById(R.id.categoryHolderCheckBoxExclude);
		includeLayout = (LinearLayout) findViewById(R.id.categoryHolderLLInclude);
		excludeLayout = (LinearLayout) findViewById(R.id.categoryHolderLLExclude);
		subCategories = (LinearLayout) findViewById(R.id.categoryHolderLLSubCats);

		includeBox.setOnClickListener(this);
		if (includedCategories.contains(categoryName)) {
			includeBox.setChecked(true);
		}

		excludeBox.setOnClickListener(this);
		if (excludedCategories.contains(categoryName)) {
			excludeBox.setChecked(true);
		}

		includeLayout.setOnClickListener(this);
		excludeLayout.setOnClickListener(this);

		expanderButton = (ImageButton) findViewById(R.id.categoryHolderImageButton);
		expanderButton.setOnClickListener(this);

		includes = includedCategories;
		excludes = excludedCategories;
		this.visibleCategories = visibleCategories;

		// Hide the category if necessary
		if (!visibleCategories.contains(categoryName)) {
			includeLayout.setVisibility(View.GONE);
			excludeLayout.setVisibility(View.GONE);
		}

		updateExpanderIcon();
	}

	private void updateExpanderIcon() {
		// See if this category is expanded or not
		final String prefsString = categoryName + "_exp";
		final boolean expanded = this.settings.getBoolean(prefsString, true);

		if (expanded) {
			expanderButton.setBackgroundResource(R.drawable.expander_ic_maximized);
			subCategories.setVisibility(View.VISIBLE);
		} else {
			expanderButton.setBackgroundResource(R.drawable.expander_ic_minimized);
			subCategories.setVisibility(View.GONE);
		}
	}

	/**
	 * Finds the holder of the given category in this holder or in its sub
	 * categories, or returns null if there is none.
	 */
	public final CategoryHolder findCategory(final String category) {
		CategoryHolder finalHolder = null;

		// The search is depth-first and the first match wins, so a duplicated name resolves to the
		// earliest one in child order.
		if (category.equals(categoryName)) {
			// This is the category
			finalHolder = this;
		} else {
			// Now see if any of our sub categories are this category
			for (int i = 0; i < subCategories.getChildCount(); i++) {
				final View v = subCategories.getChildAt(i);

				if (v instanceof CategoryHolder) {
					final CategoryHolder holder = (CategoryHolder) v;

					finalHolder = holder.findCategory(category);

					if (finalHolder != null) {
						break;
					}
				}
			}
		}

		return finalHolder;
	}

	/**
	 * Figures out the depth of the given category by searching this holder
	 * and its sub categories recursively. This holder has the depth
	 * currentDepth and every level below adds one. Returns null if the
	 * category is not found here.
	 */
	public final Integer depthOf(final String category, final int currentDepth) {
		Integer ret = null;

		if (category.equals(categoryName)) {
			// This is the category
			ret = currentDepth;
		} else {
			// Now see if any of our sub categories are this category
			for (int i = 0; i < subCategories.getChildCount(); i++) {
				final View v = subCategories.getChildAt(i);

				if (v instanceof CategoryHolder) {
					final CategoryHolder holder = (CategoryHolder) v;

					ret = holder.depthOf(category, currentDepth + 1);

					if (ret != null) {
						break;
					}
				}
			}
		}

		return ret;
	}

	/** Gets the category name of this holder */
	public final String getCategoryName() {
		return categoryName;
	}

	/**
	 * If the holder has no subcategories, we should just hide the button
	 */
	public final void hideEmptyExpander() {
		// Call this only after all subcategories have been attached, otherwise a holder that gains
		// children later stays without an expander.
		if (subCategories.getChildCount() == 0) {
			expanderButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Call this in order to disable the checkboxes so the user doesn't
	 * attempt to select them.
	 */
	public final void disableToggles() {
		// The layouts stay clickable after this; the flag is what stops clicks from changing the
		// selection.
		interactive = false;

		excludeBox.setVisibility(View.GONE);
		includeBox.setVisibility(View.GONE);
	}

	/** Clears the checked values of the boxes */
	public final void clearChecks() {
		// The includes and excludes sets are shared by all holders, so they are emptied too.
		excludeBox.setChecked(false);
		includeBox.setChecked(false);
		includes.clear();
		excludes.clear();
		for (int i = 0; i < subCategories.getChildCount(); i++)
			((CategoryHolder) subCategories.getChildAt(i)).clearChecks();
	}

	@Override
	public final void onClick(final View v) {
		// Figure out which view called the click
		if ((v == includeLayout) || (v == includeBox)) {
			// Make sure we are interactive
			if (!interactive) {
				return;
			}

			// See if the category is included or not
			if (!includes.contains(categoryName)) {
				includeBox.setChecked(true);

				includes.add(categoryName);
				GameSettings.saveIncludes(includes);

				// If we included this but it's also in the exclude list,
				// remove the category from the exclude list
				if (excludes.contains(categoryName)) {
					excludeBox.setChecked(false);
					excludes.remove(categoryName);
					GameSettings.saveExcludes(excludes);
				}
			} else {
				includeBox.setChecked(false);
				includes.remove(categoryName);
				GameSettings.saveIncludes(includes);
			}

			// Update the images with the new categories selected
			final MyApp myApp = (MyApp) ((Activity) getContext()).getApplication();
			myApp.getTracker().setGame(new GameManager(myApp));
		} else if ((v == excludeLayout) || (v == excludeBox)) {
			// Make sure we are interactive
			if (!interactive) {
				return;
			}

			// See if the category is excluded or not
			if (!excludes.contains(categoryName)) {
				excludeBox.setChecked(true);

				excludes.add(categoryName);
				GameSettings.saveExcludes(excludes);

				// If we excluded this but it's also in the include list,
				// remove the category from the include list
				if (includes.contains(categoryName)) {
					includeBox.setChecked(false);
					includes.remove(categoryName);
					GameSettings.saveIncludes(includes);
				}
			} else {
				excludeBox.setChecked(false);
				excludes.remove(categoryName);
				GameSettings.saveExcludes(excludes);
			}

			// Update the images with the new categories selected
			final MyApp myApp = (MyApp) ((Activity) getContext()).getApplication();
			myApp.getTracker().setGame(new GameManager(myApp));
		} else if (v == expanderButton) {
			// See if this category is expanded or not
			final String prefsString = categoryName + "_exp";
			final boolean expanded = this.settings.getBoolean(prefsString, true);

			// Toggles the stored flag, then redraws from the stored value so the icon and
			// visibility come from one source.
			this.settings.edit().putBoolean(prefsString, !expanded).commit();
			updateExpanderIcon();
		}

		// After 150 milliseconds, update the matching count
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(150);
				} catch (final InterruptedException e1) {
					e1.printStackTrace();
				}
				final Message message = updateHandler.obtainMessage();
				message.obj = "updateMatchingCount";
				updateHandler.sendMessage(message);
			}
		}).start();
	}
}
