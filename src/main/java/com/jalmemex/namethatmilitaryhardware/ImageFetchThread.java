/*
 * A worker thread that repeatedly takes a name from a shared DownloadManager queue, fetches that
 * image via Analytics and stores it locally. It runs until stopped or, when not repeating, until
 * the queue comes back empty. In "quiz" mode it picks a size folder from the stored screen width
 * and saves through the app's progress store; in "news" mode it writes the bitmap to internal
 * storage. After each item it notifies the optional Handler, removes the name from the queue,
 * bumps the queue's count and sleeps for its delay. requestStop sets a volatile flag that is
 * checked once per loop pass, so the thread ends after its current item.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class ImageFetchThread extends Thread {
    private String mode;
    private boolean repeat;
    private int delayMs;
    private String currentKey;
    private Context context;
    private String label;
    private Handler handler;
    private DownloadManager feed;
    private volatile boolean stopped = false;
    private PrefsStore prefs;

    public ImageFetchThread(Context context, PrefsStore prefs,
                            DownloadManager feed, int delayMs,
                            String mode, Handler listener,
                            boolean repeat, String name) {
        this.context = context;
        this.prefs = prefs;
        this.feed = feed;
        // Adds 0 to 50 ms of random jitter, so threads built with the same delay drift apart. For
        // example, a delay of 200 becomes anything from 200 to 249.
        this.delayMs = (int) (delayMs + Math.random() * 50.0D);
        this.mode = mode;
        this.handler = listener;
        this.repeat = repeat;
        this.label = name;
    }

    public final void requestStop() {
        this.stopped = true;
    }

    public final void run() {
        MyApp app = null;
        if(this.context instanceof Activity) {
            app = (MyApp)((Activity)this.context).getApplication();
        } else if(this.context instanceof Application) {
            app = (MyApp)this.context;
        }

        // While the feed is paused, the loop only checks again every 222 ms and takes nothing from
        // the queue.
        while(!this.stopped) {
            if(this.feed.isPaused()) {
                try {
                    sleep(222L);
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                }
            } else {
                this.currentKey = this.feed.poll();
                if(this.currentKey != null) {
                    if(this.mode.equals("quiz")) {
                        int w = app.prefs.getInt("width", 0);
                        String sizeFolder = "medium/";
                        // A width of 320 or less picks small/, 600 or more picks large/, and
                        // anything between picks medium/. An unset width reads as 0 and so picks
                        // small/.
                        if(w <= 320) {
                            sizeFolder = "small/";
                        } else if(w >= 600) {
                            sizeFolder = "large/";
                        }
                        final Bitmap bitmap = Analytics.getRemoteQuizImage(this.currentKey, 15000, app, 0, sizeFolder);
                        if(app.isScreenshotMode) {
                            Log.v("wtf", "bid just got image:" + this.currentKey);
                        }
                        // Saves the bitmap through the progress store, then recycles it on a
                        // separate short-lived thread.
                        app.getTracker().getProgress().saveImage(bitmap, this.currentKey);
                        (new Thread(new Runnable() {
                            public final void run() {
                                try {
                                    bitmap.recycle();
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }

                            }
                        })).start();
                    } else if(this.mode.equals("news")) {
                        final Bitmap bitmap = Analytics.getRemoteNewsImage(this.currentKey, app);
                        StorageHelper.writeInternalBitmap(this.context, bitmap, this.currentKey);

                        try {
                            bitmap.recycle();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    // Listeners receive "gotAnImage:" followed by the key. No message is sent when
                    // no Handler was given.
                    if(this.handler != null) {
                        Message message = this.handler.obtainMessage();
                        message.obj = "gotAnImage:" + this.currentKey;
                        this.handler.sendMessage(message);
                    }

                    this.feed.remove(this.currentKey);
                    this.feed.incrementCount();

                    try {
                        sleep(this.delayMs + 5);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                } else if(this.repeat) {
                    // With an empty queue and repeat set, the thread waits 160 to 459 ms and polls
                    // again. Without repeat it leaves the loop and ends.
                    int pause = 160 + (int)(Math.random() * 300.0D);
                    try {
                        sleep(pause);
                    } catch (InterruptedException exception) {
                        exception.printStackTrace();
                    }
                } else {
                    break;
                }
            }
        }

    }
}
