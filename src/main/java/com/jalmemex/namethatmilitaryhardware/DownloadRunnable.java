/*
 * Asks the app database for up to two distractor names for the given name, then pushes any it gets
 * to the front of the adapter's download queue.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.util.Log;

import java.util.List;

final class DownloadRunnable implements Runnable {
    final QuestionAdapter adapter;
    final String name;

    DownloadRunnable(QuestionAdapter adapter, String name) {
        this.adapter = adapter;
        this.name = name;
    }

    public final void run() {
        List toLoad = adapter.app.getTracker().getDatabase().pickDistractors(name, 2);
        Log.v("wtf", "we should download : " + toLoad);
        if(toLoad != null) adapter.downloadManager.addToFront(toLoad);
    }
}
