/*
 * Shows each search result's label with a rounded thumbnail of one variant image. Rows are
 * recycled through a SearchViewHolder tag. The caller's imageNames map records which image was
 * shown for each item name.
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

import java.util.Map;

public final class SearchAdapter extends ArrayAdapter {
	
	private MyApp app;
	private final Activity context;
	private final ImageItem[] items;
	private final float cornerRadius = 22;
	private int imageWidth;
	private int textSize;
	private Map imageNames;

	public SearchAdapter(MyApp app, Activity context, ImageItem[] items, int textSize, 
			    Map imageNames) {
		super(context, R.layout.item_holder_search, items);
		this.app = app;
		this.context = context;
		this.items = items;
		this.textSize = textSize;
		this.imageNames = imageNames;
		
		// The thumbnail width is the stored width divided by 2.2, so the default 100 gives 45 px.
		imageWidth = (int)(app.prefs.getInt("width", 100) / 2.2f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		// reuse views
		if (rowView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			rowView = inflater.inflate(R.layout.item_holder_search, null);
			// configure view holder
			SearchViewHolder viewHolder = new SearchViewHolder();
			viewHolder.title = (TextView) rowView.findViewById(R.id.textViewItemHolderTitle);
			viewHolder.image = (ImageView) rowView.findViewById(R.id.itemHolderImageView);
			rowView.setTag(viewHolder);
		}

		boolean imageLoaded = true;
		// fill data
		SearchViewHolder holder = (SearchViewHolder) rowView.getTag();
		// The map entry is overwritten every time the row is built, so it holds the image last
		// shown for that name. Without a variant, a placeholder is shown.
		String img = app.getTracker().getDatabase().randomVariant(items[position].name);
		if (img != null) {
			imageNames.put(items[position].name, img);
			// Sample size 2 decodes at half width and height before the bitmap is scaled to
			// imageWidth.
			Bitmap bm = app.getTracker().getProgress().loadBitmap(img, 2);
			if (bm != null) {
				float h = bm.getHeight();
				float w = bm.getWidth();
				float aspectRatio = h / w;
				int height = (int)(aspectRatio * imageWidth);
				
				Bitmap scaled = Bitmap.createScaledBitmap(bm, imageWidth, height, true);
				bm.recycle();
				RoundedBitmapDrawable d = new RoundedBitmapDrawable(scaled, cornerRadius, 4);
				holder.image.setImageDrawable(d);
			}
			else {
				imageLoaded = false;
			}
		}
		else {
			imageLoaded = false;
		}

		// A recycled row may still show another item's image, so the placeholder overwrites it.
		if (!imageLoaded) {
			holder.image.setImageResource(R.drawable.ic_menu_report_image);
		}
		
		holder.title.setText(items[position].label);
		holder.title.setTextSize(textSize);

		return rowView;
	}

	static final class SearchViewHolder {
		public TextView title;
		public ImageView image;
	}
}
