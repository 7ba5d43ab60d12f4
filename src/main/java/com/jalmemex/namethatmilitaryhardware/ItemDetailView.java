/*
 * Shows a slideshow of image items inside a LinearLayout inflated from the slide_show layout. The
 * item array and index choose the current item, currentName holds the image key on screen, history
 * keeps shown keys for the back button, and shownKeys stops nextName from repeating a key. Next
 * and image taps call nextName, which picks an unseen variant and may advance index; showItem then
 * draws it. Each step reports to the owner's Handler with arg1 33 (distractor names) or 44 (item
 * name). Other buttons open the wiki page or share or save the image, and a long press opens the
 * rating screen.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

//shown when slideshow view is displayed
public final class ItemDetailView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {
	private TextView nameView;
	private TransitionView2 imageView;
	private ImageItem[] items;
	private String currentName="";
	private List history = new ArrayList();
	private Set shownKeys = new HashSet();
	private int width ;
	private float textSize;
	private int index;
	private MyApp app = null ;

	private ImageButton backButton;
	private ImageButton nextButton;
	private ImageButton wikiButton;
	private ImageButton downloadButton;
	private ImageButton emailButton;
	Handler handler ;
	Activity activity ;

	private LinearLayout imageHolder ;
	
	
		/**
		 * The context must be an Activity, since it is cast for sharing and saving. textSize,
		 * width/22 (e.g. 20 for width 440), becomes the corner radius of the drawn image, while
		 * the name text size comes from the "lts" preference. The first key goes into history and
		 * shownKeys so nextName does not return it again.
		 */
		public ItemDetailView(Context context, int width, MyApp myapp, String itemKey, ImageItem[] items, int index, Handler handler) {

		super(context);
		this.app = myapp;
		this.currentName = itemKey;
		this.items = items;
		this.index = index;
		this.width = width;
		this.handler = handler;
		activity = (Activity) context;
		this.textSize = width / 22f;



		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.slide_show, this, true);
		history.add(itemKey);
		shownKeys.add(itemKey);

		AppHelper.showMessageIfVerbose("05", getContext(), myapp, "slideshow opened with " + AppHelper.decodeUnderscores(itemKey));
		nameView = (TextView) this.findViewById(R.id.slideShowNameTextView2);
		nameView.setTextSize(app.prefs.getInt("lts", 20));

		imageView = new TransitionView2(getContext());
		imageView.setOnClickListener(this);
		imageView.setOnLongClickListener(this);
		
		imageHolder = (LinearLayout) findViewById(R.id.trvHolder);

		imageHolder.addView(imageView);

		backButton = (ImageButton) this.findViewById(R.id.slideShowBackButton);
        backButton.setOnClickListener(this);

		nextButton = (ImageButton) this.findViewById(R.id.slideShowNextButton);
        nextButton.setOnClickListener(this);

		
        wikiButton = (ImageButton) this.findViewById(R.id.slideShowWikiLinkButton);
        wikiButton.setOnClickListener(this);

		downloadButton = (ImageButton) this.findViewById(R.id.downloadButtonInGame);
        downloadButton.setOnClickListener(this);
        
		emailButton = (ImageButton) this.findViewById(R.id.emailImageButtonInGame);
        emailButton.setOnClickListener(this);
        
		// Runs last, once all views and listeners exist.
		showItem();
	}
	
	
	/**
	 * Returns the next unseen variant key, moving index forward with wraparound when the current
	 * item has none left. offset counts the recursive steps: after 51 calls without a key it
	 * dismisses the host dialog and returns an empty string. Each call also sends the handler a
	 * fresh distractor list for the current item.
	 */
	private String nextName(int offset) {
	
		ImageItem item = items[index]; //currently displayed item
		double r = Math.random();
		int suffixMode = 1;
		// suffixMode is 1 or 2 with equal chance.
		if (r > .5) suffixMode = 2;
		List currentNames = app.getTracker().getDatabase()
				.pickDistractors(item.name, suffixMode);

Message queueMsg = handler.obtainMessage();
queueMsg.arg1 = 33;
queueMsg.obj = currentNames;
handler.sendMessage(queueMsg);

		Iterator iterator = app.getTracker().getDatabase()
				.variantList(item.name).iterator();
		while (iterator.hasNext()) {
			String candidateKey = (String) iterator.next();
			// pick an image that has not been shown yet
			if (!shownKeys.contains(candidateKey)) {
				shownKeys.add(candidateKey);
				return candidateKey;
			}
		}
			// Example: with 3 items and index 2, index wraps to 0 and the next call checks that
			// item's variants.
			index++;
			if (index >= items.length) index = 0;
			if (offset >= 50) { //prevent infinite loop 	
				Activity host = (Activity) getContext();
				if (host instanceof GalleryAct) {
					if (((GalleryAct)getContext()).itemDialog != null) ((GalleryAct)getContext()).itemDialog.dismiss();
				} else if (host instanceof GameReview) {
					if (((GameReview)getContext()).dialog != null) ((GameReview)getContext()).dialog.dismiss();
				}
				return "";
			} else {
				return nextName(offset + 1);
			}
	}

	
	/**
	 * Updates the name, image and wiki button for items[index] and currentName, after first
	 * sending the handler arg1 44 with the item name. When loadBitmap returns null, the previous
	 * image stays on screen.
	 */
	private void showItem() {
		ImageItem item = items[index];
		Message status = handler.obtainMessage();
		status.arg1 = 44;
		status.obj = item.name; 
		handler.sendMessage(status);
		nameView.setText(item.label);
		if(app.isSpecialBuild) nameView.setText(item.label+" "+currentName);
		
		Bitmap bmp = app.getTracker().getProgress().loadBitmap(currentName, 1);
		
		if(bmp != null){
			RoundedBitmapDrawable roundedDrawable = new RoundedBitmapDrawable(bmp, this.textSize, 2);
			imageView.showImage(roundedDrawable);
		}

		// The wiki button is shown only for items whose key is set and does not start with "none".
		if (item.key == null || item.key.startsWith("none")) {
            wikiButton.setVisibility(INVISIBLE);
		} else {
			wikiButton.setVisibility(VISIBLE); 
		}
		AppHelper.isFeatureEnabled();
		emailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
		downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeforemailandsavegood));
		// Hides the email and save buttons when the SD card is not marked writeable and more than
		// 10 MB of external space is recorded free.
		if(app.prefs.getBoolean(AppHelper.sdCardWriteableKey, false)==false){
			if(app.prefs.getFloat(AppHelper.freeExternalMegsKey, -1) > 10){
				emailButton.setVisibility(View.GONE);
				downloadButton.setVisibility(View.GONE);
			}
		}
		
		}


	public void onClick(View view) {
		if (view == backButton) {
			if (history.size() > 1) {
				currentName = (String) history.get(history.size() - 2);
				// Dropping the popped key from shownKeys lets a later next tap show it again.
				String current = (String) history.remove(history.size() - 1);
				shownKeys.remove(current);
				
				String decodedName = AppHelper.decodeUnderscores(currentName);
				
				// Steps index back, wrapping from 0 to the last item, until the item named by the
				// decoded previous key is current; e.g. with 5 items and index 0, one step lands
				// on 4.
				while (!items[index].name.equals(decodedName)) { //hopefully will only backup once
					if (--index == -1) index = items.length - 1;
				}

				showItem();
			}
		} else if (view == nextButton) {
			// If nextName gave up, an empty key is still pushed onto history.
			currentName = nextName(0);
			history.add(currentName);
			showItem();
		} else if (view == imageView) {
			currentName = nextName(0);
			history.add(currentName);
			showItem();
		} else if (view == wikiButton) {
			
			// With both the special build and the store flag set, a wiki tap does nothing.
			if(app.isSpecialBuild == true && app.hasStoreFlag == true){}
			else{
			String language  =  this.app.prefs.getString("language", "");

			String wikiUrl = items[index].wikiUrl(language);
			if (wikiUrl != null && !wikiUrl.equals("none")) {
				Intent intent = new Intent(getContext(), WebViewActivity.class);
				intent.putExtra("url", wikiUrl);
				getContext().startActivity(intent);
			} else {
				String text = getResources().getString(R.string.error);
				AppHelper.showCenteredToast(getContext(), text);
			}
			}
		} 
		else if(view == emailButton){
			
			String title = this.items[index].label;
			String wikiUrl = currentName;
			// The event is sent only when the reporting verbosities contain "05". It logs the
			// image key, and the same variable is then reused for the wiki link passed to
			// shareImage.
			if (app.prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("05")) {
				Analytics.sendEvent(getContext(), "clicked email image in slideshow " + wikiUrl);
			}
			String language  =  this.app.prefs.getString("language", "");

			wikiUrl = this.items[index].wikiUrl(language);
			AppHelper.shareImage(this.app, this.activity, title, currentName, wikiUrl);
		}
		
		else if(view == downloadButton){
           	String pathOrImageKey = currentName; 
			if (app.prefs.getString(AppHelper.reportingVerbositiesKey, "").contains("05")) {
				Analytics.sendEvent(getContext(), "clicked save to gallery in slideshow " + pathOrImageKey);
			}
			AppHelper.maybeShowImageSavePathPopup(app, activity, pathOrImageKey);

		}

	}

	/**
	 * Returning true consumes the long press on the image so it does not also count as a tap.
	 */
	public boolean onLongClick(View view) {
		if (view == imageView) {
		 Intent intent = new Intent();
		 intent.setClass(getContext(), RateImage.class);				
		 intent.putExtra("passedFileName", currentName);
			intent.putExtra("calledFrom", "slideShow");
		 getContext().startActivity(intent);
		 return true;
		}
		return false;
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	} 

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		// When the window goes GONE, the handler gets a message whose arg1 is left at 0, unlike
		// the 33 and 44 messages.
		if(visibility == View.GONE){
			Message msg = handler.obtainMessage();
			msg.obj = "adad";
			handler.sendMessage(msg);
		}
		super.onWindowVisibilityChanged(visibility);
	}
	
}
