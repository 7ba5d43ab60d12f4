/*
 * Starts the launcher activity against a local HTTP server, then prints the menu's visible views,
 * the two server paths the app stored, and any open dialog, and saves a PNG of the screen.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/** The start command (see README): runs the app's launcher activity with the content-server stand-in. Not one of the tests. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMenu {
	@Test
	public void start() throws Exception {
		HttpServer server = Host.device(false);
		try {
			Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
			Host.run(20000);
			print(menu.findViewById(R.id.menuparent), "");
			// Read after the run, so whatever the app saved during startup is shown; a dash means
			// the key is absent.
			PrefsStore prefs = ((MyApp) menu.getApplication()).prefs;
			System.out.println("Config from the server: dataPath1=" + prefs.getString("dataPath1", "-") + " imagePath1=" + prefs.getString("imagePath1", "-"));
			Dialog dialog = ShadowDialog.getLatestDialog();
			// getLatestDialog can return a dialog that was already dismissed, so only one still
			// showing is printed.
			if (dialog != null && dialog.isShowing()) {
				System.out.println("Dialog:");
				print(dialog.getWindow().getDecorView(), "  ");
			}
			View root = menu.getWindow().getDecorView();
			// createBitmap throws on a zero width or height, so the decor view must already have
			// been laid out.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("target/menu.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/menu.png");
		} finally {
			server.stop(0);
		}
	}

	/**
	 * Prints a flat list: hidden views and their subtrees are skipped, a TextView with text shows
	 * that text, other leaves show only their class name, and groups add no line of their own and
	 * pass the same indent to their children.
	 */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (!(view instanceof ViewGroup)) {
			System.out.println(indent + view.getClass().getSimpleName());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
