package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Creates a view for the category selection screen
 */
public final class CategoriesView extends LinearLayout implements View.OnClickListener
{
	/** The PrefsStore object */
	private PrefsStore settings;

	/** Clear all button */
	private Button clearAllButton;

	/** Header and footer text TextViews */
	private TextView includeList;
	private TextView excludeList;
	private TextView footerText;

	/** The LinearLayout that we add all of the categories widgets to */
	private LinearLayout scrollHolder;
	
	/** A handler to update the header, footer, and matching image count */
	Handler updateHandler = new Handler()
	{
		public final void handleMessage(final Message msg) 
		{
			final String adjustText = (String) msg.obj;
			// The message payload is compared case-insensitively, so only the
			// "updateMatchingCount" text triggers a refresh; any other string is ignored.
			if (adjustText.equalsIgnoreCase("updateMatchingCount"))
			{
				final Set<String> includes = GameSettings.getIncludes();
				final Set<String> excludes = GameSettings.getExcludes();

				// Set the included/excluded category lists on the header
				includeList.setText(GameSettings.formatCategories(includes));
				excludeList.setText(GameSettings.formatCategories(excludes));

				// Show the number of matching images at the footer
				final MyApp myApp = (MyApp) getContext().getApplicationContext();
				// The count is stored in the field as well as shown, so it stays available after
				// the message is handled.
				matchingCount = myApp.getTracker().getProgress().updateMatchingImageCount();
				final String text = "Matching images for categories : " + matchingCount;
				footerText.setText(text);

				// The clear button stays hidden when nothing is included, or when the only include
				// is "none" and nothing is excluded, since there is then nothing to clear.
				if (includes.size() == 0 || (includes.size() == 1 && includes.contains("none") && excludes.size() == 0))
				{
					clearAllButton.setVisibility(View.GONE);
				}
				else
				{
					clearAllButton.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	/** The count of the matching images from the current game */
	private Integer matchingCount;

	/**
	 * Constructor for the class, initializes the instance variables
	 */
	public CategoriesView(final Context context, final PrefsStore settings)
	{
		super(context);

		// Set the settings
		this.settings = settings;

		// Inflate the category view layout
		final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.categories, this);

		scrollHolder = (LinearLayout) findViewById(R.id.scrollHolder);

		final int mainTextSize = settings.getInt("mts", 1);

		final Map<String, Set<String>> subCategories = GameSettings.getSubCategories();
		final Set<String> categories = GameSettings.getVisibleCategories();
		// This is a second call, not a reference to categories, and the loop below adds to this
		// set; categories is what each holder uses to decide whether its checkboxes are shown.
		final Set<String> topLevelCategories = GameSettings.getVisibleCategories();

		// Get the users current included/excluded categories
		final Set<String> includes = GameSettings.getIncludes();
		final Set<String> excludes = GameSettings.getExcludes();

		final String headerPlaceholdersString = GameSettings.prefs.getString("placeHolderCats", "");
		final Set<String> placeHolders = GameSettings .parseCategories(headerPlaceholdersString);

		final Set<String> addedCategories = new HashSet<String>();

		// Collect every category that is a subcategory of another one
		final Set<String> categoriesWithSubs = new HashSet<String>();
		// Any category listed under some parent is placed beneath it, never at the top level, even
		// if it also appears in the visible set.
		for (final String category : subCategories.keySet())
		{
			categoriesWithSubs.addAll(subCategories.get(category));
		}

		// Make sure category lists contain everything
		for (final String category : subCategories.keySet())
		{
			// Parents that exist only as keys of the subcategory map still need a holder so their
			// children have somewhere to attach.
			if (!topLevelCategories.contains(category))
			{
				topLevelCategories.add(category);
			}
		}

		// Add any top level GUI elements we haven't already added
		for (final String category : topLevelCategories)
		{
			if (!categoriesWithSubs.contains(category))
			{
				scrollHolder.addView(new CategoryHolder(getContext(), category, mainTextSize, settings,
						includes, excludes, updateHandler, categories));
				addedCategories.add(category);
			}
		}

		// Now add subcategory GUI elements
		for (int i = 0; i < 5; i++)
		{
			for (final String categoryToAdd : topLevelCategories)
			{
				if (!addedCategories.contains(categoryToAdd))
				{
					for (final String potentialParentName : subCategories.keySet())
					{
						if (subCategories.get(potentialParentName).contains(categoryToAdd))
						{
							if (addedCategories.contains(potentialParentName))
							{
								// Every top-level holder is searched, so if a parent name is found
								// under more than one root, the child is attached once per match.
								// It is still recorded only once in addedCategories.
								for (int j = 0; j < scrollHolder.getChildCount(); j++)
								{
									final View v = scrollHolder.getChildAt(j);
									if (v instanceof CategoryHolder)
									{
										final CategoryHolder holder = (CategoryHolder) v;

										final CategoryHolder parent = holder .findCategory(potentialParentName);
										if (parent != null)
										{
											// Initialize the new holder
											final int depth = parent.depthOf(potentialParentName, 1);
											// The text shrinks by 10% of the main size per level.
											// For example, with a main size of 20 and depth 2, the
											// size is 20 - 4 = 16.
											final int textSize = (int) (mainTextSize - (depth * mainTextSize * 0.1));
											final CategoryHolder newGui = new CategoryHolder(getContext(),
													categoryToAdd, textSize, settings, includes, excludes,
													updateHandler, categories);
											parent.subCategories.addView(newGui);
											addedCategories.add(categoryToAdd);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Go through each category and hide the expander button if empty
		for (int i = 0; i < scrollHolder.getChildCount(); i++)
		{
			final View v = scrollHolder.getChildAt(i);
			if (v instanceof CategoryHolder)
			{
				final CategoryHolder holder = (CategoryHolder) v;
				holder.hideEmptyExpander();

				// Checks if the category is a header placeholder
				if (placeHolders.contains(holder.getCategoryName()))
				{
					holder.disableToggles();
				}

				// Now loop through the sub categories
				for (int k = 0; k < holder.subCategories.getChildCount(); k++)
				{
					final View p = holder.subCategories.getChildAt(k);

					if (p instanceof CategoryHolder)
					{
						final CategoryHolder pHolder = (CategoryHolder) p;
						pHolder.hideEmptyExpander();

						if (placeHolders.contains(pHolder.getCategoryName()))
						{
							pHolder.disableToggles();
						}

						// Now loop through the sub sub categories
						for (int j = 0; j < pHolder.subCategories.getChildCount(); j++)
						{
							final View r = pHolder.subCategories.getChildAt(j);

							if (r instanceof CategoryHolder)
							{
								final CategoryHolder rHolder = (CategoryHolder) r;
								rHolder.hideEmptyExpander();

								if (placeHolders.contains(rHolder.getCategoryName()))
								{
									rHolder.disableToggles();
								}

								// Now loop through the sub sub categories
								for (int q = 0; q < rHolder.subCategories.getChildCount(); q++)
								{
									final View s = rHolder.subCategories.getChildAt(q);

									if (s instanceof CategoryHolder)
									{
										final CategoryHolder sHolder = (CategoryHolder) s;
										sHolder.hideEmptyExpander();

										if (placeHolders.contains(sHolder.getCategoryName()))
										{
											sHolder.disableToggles();
										}

										// Now loop through the sub sub categories
										for (int m = 0; m < sHolder.subCategories.getChildCount(); m++)
										{
											final View u = sHolder.subCategories.getChildAt(m);

											if (u instanceof CategoryHolder)
											{
												final CategoryHolder uHolder = (CategoryHolder) u;
												uHolder.hideEmptyExpander();

												if (placeHolders.contains(uHolder.getCategoryName()))
												{
													uHolder.disableToggles();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// Set the header texts
		final TextView includeHeader = (TextView) findViewById(R.id.categoryViewIncludeTitle);

		final String includeHeaderText = context.getResources().getString(R.string.include);
		includeHeader.setText(includeHeaderText);
		includeHeader.setTextSize(mainTextSize + 1);

		final TextView excludeHeader = (TextView) findViewById(R.id.categoryViewExcludeTitle);

		final String excludeHeaderText = context.getResources().getString(R.string.exclude);
		excludeHeader.setText(excludeHeaderText);
		excludeHeader.setTextSize(mainTextSize + 1);

		// Set the footer text
		footerText = (TextView) findViewById(R.id.categoryViewFooter);
		final String footerLabel = context.getResources().getString(R.string.matchingImages);
		this.footerText.setText(footerLabel);
		// The footer uses the "sts" size, while the header titles use "mts" + 1.
		this.footerText.setTextSize(settings.getInt("sts", 1));

		// Set listener for the clear all categories button
		clearAllButton = (Button) findViewById(R.id.buttonClearAllCats);
		clearAllButton.setOnClickListener(this);
		// The button starts hidden; the delayed update decides whether it should be shown.
		clearAllButton.setVisibility(View.GONE);

		// Set the include and exclude lists
		includeList = (TextView) findViewById(R.id.categoryViewIncludeList);
		// The list text is three points smaller than "sts"; an "sts" of 3 or less gives a size of
		// zero or below.
		includeList.setTextSize(settings.getInt("sts", 1) - 3);
		excludeList = (TextView) findViewById(R.id.categoryViewExcludeList);
		excludeList.setTextSize(settings.getInt("sts", 1) - 3);

		// Update the matching count after a quarter of a second
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.sleep(250);
				}
				catch (final InterruptedException e1)
				{
					e1.printStackTrace();
				}
				final Message message = updateHandler.obtainMessage();
				message.obj = "updateMatchingCount";
				updateHandler.sendMessage(message);
			}
		}).start();
	}

	public final void onClick(final View v)
	{
		if ((v == clearAllButton))
		{
			// Removing the keys clears the stored selections; clearChecks empties the sets the
			// holders share.
			final PrefsStore.PrefsEditor editor = settings.edit();
			editor.remove("includes");
			editor.remove("excludes");
			editor.commit();

			// Go through and uncheck all the boxes
			for (int i = 0; i < scrollHolder.getChildCount(); i++)
			{
				final View c = scrollHolder.getChildAt(i);

				if (c instanceof CategoryHolder)
				{
					final CategoryHolder gui = (CategoryHolder) c;
					// clearChecks also clears the holders below, at every depth
					gui.clearChecks();
				}
			}

			// Update the images with the categories cleared, as a holder does on a click
			final MyApp myApp = (MyApp) getContext().getApplicationContext();
			myApp.getTracker().setGame(new GameManager(myApp));

			// Update the counter
			final Message message = updateHandler.obtainMessage();
			message.obj = "updateMatchingCount";
			updateHandler.sendMessage(message);
		}
	}
}
