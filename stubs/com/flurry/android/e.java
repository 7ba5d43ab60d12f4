// Stand-in for the Flurry analytics SDK's session calls: records nothing.
package com.flurry.android;

import android.content.Context;

public final class e {
	public static void a(Context context, String apiKey) {
	}

	public static void a(Context context) {
	}
}
