/*
 * Builds each news row with cleaned-up text and a rounded thumbnail. Rows are recycled, and a
 * NewsViewHolder kept in the view's tag saves repeated findViewById lookups. An item with no key,
 * or whose bitmap fails to load, shows a placeholder icon.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class NewsAdapter extends ArrayAdapter {
	
	private MyApp app;
	private final Activity context;
	private final NewsItem[] items;
	private int textSize;

	public NewsAdapter(MyApp app, Activity context, NewsItem[] items, int textSize) {
		super(context, R.layout.item_holder_search, items);
		this.app = app;
		this.context = context;
		this.items = items;
		this.textSize = textSize;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		
		boolean imageLoaded = true;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.simple_news, null);
			// configure view holder
			NewsViewHolder viewHolder = new NewsViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.textViewNews);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.imageViewNews);
			rowView.setTag(viewHolder);
		}

		// fill data
		NewsViewHolder holder = (NewsViewHolder) rowView.getTag();
		if (items[position].key != null) {
			// With the default width 100, this gives (int)(100 / 3.2) = 31 px. The height keeps
			// the aspect ratio, so a 400×300 bitmap becomes 31×23.
			int width = (int)(app.prefs.getInt("width", 100) / 3.2f);
			Bitmap bm = items[position].loadBitmap();
			if (bm != null) {
				float h = bm.getHeight();
				float w = bm.getWidth();
				float aspectRatio = h / w;
				int height = (int)(aspectRatio * width);
				
				Bitmap scaled = Bitmap.createScaledBitmap(bm, width, height, true);
				// At the target size the scaled bitmap is bm itself, which is then kept.
				if (scaled != bm) bm.recycle();
				RoundedBitmapDrawable d = new RoundedBitmapDrawable(scaled, 22, 4);
				holder.image.setImageDrawable(d);
			}
			else {
				imageLoaded = false;
			}
		}
		else {
			imageLoaded = false;
		}
		
		// A recycled row still holds the previous item's drawable, so the placeholder must replace
		// it.
		if (!imageLoaded) {
			holder.image.setImageResource(R.drawable.ic_menu_report_image);
		}
		
		// Strips the "New!" and "Play" markers, then collapses the double spaces left behind and
		// trims. For example, "New! Play  Ships" becomes "Ships".
		String s = items[position].text;
		s = s.replace("New!",  "");
		s = s.replace("Play", "");
		while (s.contains("  ")) {
			s = s.replace("  ", " ");
		}
		s = s.trim();
		holder.title.setText(s);
		holder.title.setTextSize(textSize);

		return rowView;
	}
	
	static final class NewsViewHolder {
		public TextView title;
		public ImageView image;
	}
}
