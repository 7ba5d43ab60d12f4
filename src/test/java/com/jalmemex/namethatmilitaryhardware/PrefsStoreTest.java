/*
 * Checks that a PrefsStore edit is seen at once by the same store and its listeners, but reaches
 * the shared preferences only on flush; a removal takes the same path.
 */
package com.jalmemex.namethatmilitaryhardware;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
	@Test
	public void aCommittedValueReachesListenersAndSurvivesFlush() {
		SharedPreferences shared = RuntimeEnvironment.getApplication().getSharedPreferences("storeTest", Context.MODE_PRIVATE);
		PrefsStore store = new PrefsStore(shared, "prefs");
		List<String> changed = new ArrayList<>();
		PrefsStore.OnKeyChangedListener listener = changed::add;
		store.addListener(listener);

		// The listener gets one entry per written key, so this commit of two keys yields two
		// entries.
		store.edit().putString("language", "de").putInt("gamesPlayed", 3).commit();
		assertEquals("de", store.getString("language", ""));
		assertEquals(2, changed.size());
		// A second store on the same preferences still sees the default here, because nothing is
		// written to them before flush.
		assertEquals("", new PrefsStore(shared, "prefs").getString("language", ""));

		store.flush();
		PrefsStore reopened = new PrefsStore(shared, "prefs");
		assertEquals("de", reopened.getString("language", ""));
		assertEquals(3, reopened.getInt("gamesPlayed", 0));

		store.edit().remove("language").commit();
		store.flush();
		assertEquals("none", new PrefsStore(shared, "prefs").getString("language", "none"));
	}
}
