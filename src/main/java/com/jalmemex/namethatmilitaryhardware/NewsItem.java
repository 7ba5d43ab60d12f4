/*
 * Parses one line of the news feed into a weighted item and loads its icon. The constructor splits
 * the line on "::" into icon key, URL, package name, text, priority and an optional tag, with
 * "none" meaning absent. It then derives a weight from the priority and the click count stored in
 * PrefsStore under the package or tag name. isAvailable and loadBitmap look first in the bundled
 * icon key set and then in internal storage, and compareTo orders items by descending weight.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.util.Set;

public final class NewsItem implements Comparable
{
	Context context;
	PrefsStore prefs;

	String title = "";
	String key = "";
	String text = "";
	String url = "";
	String packageName = "";
	String tag = null;
	int priority;
	float weight = 0;
	boolean hasImage;
	/**
	 * Cached result of isAvailable; null until the first call.
	 */
	private Boolean available = null;
	Set bundledIconKeys;

	public NewsItem(Context c, PrefsStore ps, String line, Set bundledIconKeys, String language)
	{
		context = c;
		this.prefs = ps;
		this.bundledIconKeys = bundledIconKeys;
		String[] allChunks = line.split("::");
		try
		{
			if (!allChunks[0].equals("none"))
			{
				this.key = allChunks[0];
				this.hasImage = true;
			}
			else
				this.hasImage = false;
			if (!allChunks[1].equals("none"))
				this.url = allChunks[1];
			if (!allChunks[2].equals("none"))
				this.packageName = allChunks[2];
			if (!allChunks[3].equals("none"))
			{
				this.text = allChunks[3];
				// The three characters backslash, backslash, n in the feed become a real line
				// break.
				this.text = text.replace("\\\\n", "\n");
			}
			// A parse failure here, such as fewer than five chunks or a non-numeric priority,
			// jumps to the catch with weight still 0, keeping whatever fields were already set.
			this.priority = Integer.valueOf(allChunks[4].trim());
			
			if (allChunks.length==6)
			{
				this.tag = allChunks[5];
				// A tag containing lang!=en zeroes the priority, and with it the weight, when the
				// language is en.
				if (allChunks[5].contains("lang!=en"))
				{
					if (language.equals("en"))
						priority = 0;
				}
			}

			// the weight falls with the number of recorded clicks
			if (packageName!=null && !packageName.equals("") && !packageName.equals("none"))
			{
				int numClicks = prefs.getInt(packageName+"ClickCount", 0);
				// Example: priority 10 with 3 clicks gives 10 / 4^0.65, about 10 / 2.46 = 4.06, so
				// a clicked package item fades slowly.
				float base = (float)Math.pow(numClicks+1, 0.65f);
				weight = ((float)priority)/base;
			}
			else if (this.tag==null)
				weight = priority;
			else
			{
				int clicks = prefs.getInt(tag+"ClickCount", 0);
				// Tagged items fall much faster: 1 click gives priority / 4, and 3 clicks give
				// priority / 16.
				float base = (float)Math.pow(clicks+1, 2.0f);
				weight = ((float)priority)/base;
			}
		}
		catch (Exception e)
		{
			Log.v("wtf","try catch failed in newsitem constructor   "+line);
		}
	}

	public final Boolean isAvailable()
	{
		// Computed once, so an icon stored after the first call is only seen by a newly built
		// item.
		if (available==null)
			available = !this.hasImage || bundledIconKeys.contains(key) || StorageHelper.internalFileExists(context,key);
		return available;
	}
	
	public final void incrementClicks()
	{
		if (packageName!=null && !packageName.equals("") && !packageName.equals("none"))
		{
			// The new count is read now but written on a background thread. The package name wins
			// over the tag, and an item with neither records nothing.
			final int countAt = prefs.getInt(packageName+"ClickCount", 0)+1;
			final String whichKey = packageName+"ClickCount";
			new Thread(
					new Runnable()
					{public final void run(){prefs.edit().putInt(whichKey,countAt).commit();}}
				).start();
		}
		else if (tag!=null)
		{
			final int countAt = prefs.getInt(tag+"ClickCount", 0)+1;
			final String whichKey = tag+"ClickCount";
			new Thread(
					new Runnable()
					{public final void run(){prefs.edit().putInt(whichKey,countAt).commit();}}
				).start();
		}
	}

	public final Bitmap loadBitmap()
	{
		Bitmap image = null;
		
		if (bundledIconKeys.contains(key))
		{ // bundled icons come from the news_icons assets dir
			try
			{
				BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
				bitmapOptions.inScaled = false;
				if(AppHelper.getSdkVersion()>=11)
					bitmapOptions.inMutable = true;
				byte[] buffer = StorageHelper.readAllBytes(context.getAssets().open("news_icons/"+key));
				// Decoding works on the buffer after StorageHelper.xorBytes has transformed it in
				// place.
				StorageHelper.xorBytes(buffer);
				
				image = BitmapFactory.decodeByteArray(buffer,0,buffer.length,bitmapOptions);
				if(AppHelper.getSdkVersion()>=11)
					StorageHelper.discardBitmap(image);
				
				if (image==null)
					Log.w("wtf","imageman bm is returning null assets");
			}
			catch (IOException e)
			{Log.e("wtf","ioexception in newsitem while getting "+key);}
		}
		else
		{
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			image = StorageHelper.loadInternalBitmap(context, key,opts);
		}
		
		// Null when decoding fails or the asset cannot be read.
		return image;
	}
	
	@Override
	public final int compareTo(Object another)
	{
		NewsItem other = (NewsItem)another;
		// Negated so that Collections.sort puts the heaviest item first.
		return -Float.compare(weight,other.weight);
	}
}
