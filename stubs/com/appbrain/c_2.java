// Stand-in for the AppBrain SDK's init and offer-wall calls: does nothing and shows nothing.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public final class c_2 {
	public static void b(Context context) {
	}

	public static c_2 a() {
		return new c_2();
	}

	public void a(Activity activity) {
	}
}
