// Stand-in for the mobileCore SDK: init records nothing and the offer wall shows nothing.
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;

public final class MobileCore {
	public enum LOG_TYPE { DEBUG }

	public enum AD_UNITS { OFFERWALL }

	public static void init(Context context, String token, LOG_TYPE logType, AD_UNITS... adUnits) {
	}

	public static void showOfferWall(Activity activity, Object callback) {
	}
}
