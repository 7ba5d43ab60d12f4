// Stand-in for the Google Mobile Ads banner view: an empty view; no ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Has only the Context constructor; the library's AdView can also be built from XML attributes.
 */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
