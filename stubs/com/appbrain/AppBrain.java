// Stand-in for the AppBrain SDK's init and interstitial calls: does nothing and shows nothing.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public final class AppBrain {
	public static void init(Context context) {
	}

	public static AppBrain getAds() {
		return new AppBrain();
	}

	public void showInterstitial(Activity activity) {
	}
}
