package com.jalmemex.namethatmilitaryhardware;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** What a device gives the app here: the content server on this machine, a Wi-Fi connection, time for the threads. */
final class Host {
	static HttpServer startServer() throws Exception {
		// The path is relative to the working directory, like every "stubs/content" path in these
		// tests.
		return ContentServer.start(new File("stubs/content"));
	}

	/** Starts the content server and gives the device Wi-Fi and free storage, with an SD card when sdCard. */
	static HttpServer device(boolean sdCard) throws Exception {
		connect(true, false);
		storage(sdCard);
		return startServer();
	}

	/** The app as a returning user left it: the welcome was seen and the network is known. */
	static MyApp returningUser() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.prefs.edit().putBoolean("firstRun" + app.getString(R.string.version), false).putString("network", "wifi").commit();
		return app;
	}

	/** Sets the device's Wi-Fi and mobile connections, as the app's network checks read them. */
	static void connect(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, "WIFI", wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, "MOBILE", mobile));
		// With both networks connected, Wi-Fi is the active one. With neither, there is no active
		// network.
		shadowOf(cm).setActiveNetworkInfo(wifi || mobile ? cm.getNetworkInfo(wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE) : null);
	}

	private static NetworkInfo network(int type, String typeName, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// newInstance takes no type name, so the field is set by reflection.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	/** Lets the given time pass on the main looper's clock and in real time, so that the app's threads work too. */
	static void run(long millis) throws InterruptedException {
		// Time passes in 50 ms steps that round up: run(120) lets 150 ms pass and run(0) none.
		// idleFor runs the looper's due tasks, and sleep gives the other threads real time.
		for (long t = 0; t < millis; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Gives the device free internal space (about 195 MB) and, when sdCard, a mounted SD card with as much; Robolectric reports 0 MB and no card. */
	static void storage(boolean sdCard) {
		// 50000 free blocks of Robolectric's default 4096 bytes make 204,800,000 bytes, about 195
		// MB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		ShadowEnvironment.setExternalStorageState(sdCard ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	/** Lets time pass, as run does, until the condition holds; fails after max milliseconds. */
	static void until(java.util.function.BooleanSupplier condition, long max) throws InterruptedException {
		// The condition is checked before each 100 ms step, so with max 10000 it is tried at most
		// 101 times.
		for (long t = 0; !condition.getAsBoolean(); t += 100) {
			if (t >= max) throw new AssertionError("still not so after " + max + " ms");
			run(100);
		}
	}
}
