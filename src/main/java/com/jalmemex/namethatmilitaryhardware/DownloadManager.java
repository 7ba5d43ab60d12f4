/*
 * Runs a queue of image names on its own thread and keeps a pool of ImageFetchThread workers sized
 * from preferences. addAll and addToFront add names, poll hands them out in order, and remove
 * takes a name out of both duplicate-check sets; all queue methods lock this manager. The run loop
 * starts or stops workers to match maxThreads, re-reads settings every 20 passes, polls the
 * appPaused preference, and ends when the workers are idle or shutdown is called.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Keeps a queue of download names and a pool of ImageFetchThreads; queued holds names and queuedKeys
 * holds their AppHelper.decodeUnderscores forms for isQueued.
 */
public final class DownloadManager extends Thread {
	private String idPrefix;
	private Set queued;
	private Set queuedKeys; // keys of the queued items
	private Context context;
	private LinkedList queue = new LinkedList();
	private volatile boolean keepAlive;
	private volatile boolean stopped = false;
	private int maxThreads = 1;
	private PrefsStore prefs;
	private String category;
	private List workers = Collections.synchronizedList(new ArrayList(4));
	private Handler handler;
	private volatile boolean paused = false;
	private int downloadCount = 0;
	private int delayMs;
	private MyApp app;
	private int threadLimit = 0;
    public DownloadManager(Context context, PrefsStore prefs, List startup, Handler handler, String category, boolean lifetimeLock, String idPrefix, int threadLimit) {
     	this.context = context;
     	this.prefs = prefs;
    	this.handler = handler;
    	this.category = category;
    	this.keepAlive = lifetimeLock;
    	// A random number from 0 to 999 is appended, so two managers built with the same prefix
    	// usually get different ids, which every worker receives.
    	this.idPrefix = idPrefix + ((int) (Math.random() * 1000));
    	this.threadLimit = threadLimit;
    	if(context instanceof Activity) {
    		// run reads app.pauseDeadline, so the context must be an Activity or an Application
    		// for app to be set.
    		app = (MyApp)((Activity)context).getApplication();
    	} else if(context instanceof Application) {
    		app = (MyApp) context;
    	}
		// With the default 500 ms, run waits 500 / 8 + 5 = 67 ms after starting each worker.
		delayMs = prefs.getInt(AppHelper.imageDownloadSleepTimeKey, 500);
		queued = new HashSet();
		queuedKeys = new HashSet();
     	// Startup names skip the canDownload check that addAll and addToFront apply, and a name
     	// listed twice is queued twice although the sets hold it once.
     	if(startup != null) {
         	for(Iterator i = startup.iterator(); i.hasNext(); ) {
	     	   String s = (String)(i.next());
	     	   queue.add(s);
	     	   queued.add(s);
	     	   queuedKeys.add(AppHelper.decodeUnderscores(s));
    	   }
     	}
     	// news on a non-roaming network without download permission keeps only the first item
    	if((canDownload() || category.equals("news") && !prefs.getString("network", "none").equals("roaming")) && !canDownload()) {
     		while(queue.size() > 1) queue.removeLast();
     	}
	}
	/**
	 * Only "wifi" or "mobile" with its download flag on (both default true) can return true;
	 * "none", "roaming" and any other value give false.
	 */
	private boolean canDownload() {
		String network = prefs.getString("network", "none");
     	boolean canDownload = false; 
     	// Downloading is allowed only when hasEnoughStorage returns true and the current network
     	// type has its download pref enabled.
     	if(StorageHelper.hasEnoughStorage(prefs)) {
	     	if(network.equals("wifi") && prefs.getBoolean("downloadImagesEnabledWifi", true)) {
	     		canDownload = true;
	     	} else if(network.equals("mobile") && prefs.getBoolean("downloadImagesEnabledMobile", true)) {
	     		canDownload = true;
	     	}
     	}
		return canDownload;
	}
	/**
	 * Setting stopped makes run return on its next pass; holding the list lock keeps add and
	 * remove from changing the list during the loop.
	 */
	public final void shutdown() {
		stopped = true;
		synchronized(workers) {
			for(Iterator i = workers.iterator(); i.hasNext(); ) {
				((ImageFetchThread)(i.next())).requestStop();
			}
		}
	}
	
	/**
	 * Walking backwards and inserting at index 0 keeps the list's own order at the head: [a, b, c]
	 * ends as a, b, c before older entries.
	 */
	public final synchronized void addToFront(List pos) {
     	if(canDownload()) {
	    	for(int i=pos.size() - 1; i >=0; i--) {
				String s = (String) pos.get(i);
				if(!queued.contains(s)) {
					queue.add(0, s);
					queued.add(s);
					queuedKeys.add(AppHelper.decodeUnderscores(s));
				}
	    	}
     	}
	}
	
	/**
	 * Expects the decoded form, since queuedKeys holds AppHelper.decodeUnderscores of each name.
	 */
	public final synchronized boolean isQueued(String key) {
		return queuedKeys.contains(key);
	}
	
	/**
	 * Returns null on an empty queue. The name stays in queued and queuedKeys, so it is not
	 * re-added and isQueued still reports it until remove is called.
	 */
	public final synchronized String poll() {
		if(queue.size() > 0) {
			return (String) queue.removeFirst();
		} else return null;
	}
	
	/**
	 * Takes the raw name and decodes it itself; the queue list is left as it is.
	 */
	public final synchronized void remove(String key) {
		queued.remove(key);
		queuedKeys.remove(AppHelper.decodeUnderscores(key)); 
	}
	
	public final synchronized void addAll(List input) {
     	if(canDownload()) {
	    	for(int i=0; i<input.size(); i++) {
	    		String s = (String) input.get(i);
	    		if(!queued.contains(s)) {
	    			queue.add(s);
					queued.add(s);
					queuedKeys.add(AppHelper.decodeUnderscores(s));
	    		}
	    	}
     	}
	}
	
	public final synchronized int size() {
		return queue.size();
	}
	
	public final synchronized void clear() {
		queue.clear();
		queued.clear();
		queuedKeys.clear();
	}
	
	public final synchronized void incrementCount() {
		downloadCount++;
	}
	
	public final synchronized int getCount() {
		return downloadCount;
	}
	
	public final boolean isPaused() {
		return paused;
	}
	
	public final void unpause() {
		paused = false;
	}
    @Override public final void run() {    
    	int count = 0;
		while(true) {
			count++;
			while(workers.size() < maxThreads) {
				// While app.pauseDeadline is still in the future, no new worker starts this pass.
				if(System.currentTimeMillis() - app.pauseDeadline < 0L) break;
				ImageFetchThread w = new ImageFetchThread(context, prefs, this, delayMs, category, handler, keepAlive, idPrefix);
				workers.add(w);
				w.start();
				try {
					Thread.sleep((delayMs  / 8) + 5);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Surplus workers come off the front of the list, oldest first.
			while(workers.size() > maxThreads) {
				ImageFetchThread stop = (ImageFetchThread) workers.get(0);
				stop.requestStop();
				workers.remove(0);
			}
			boolean running = false;
			for(Iterator i = workers.iterator(); i.hasNext(); ) {
				ImageFetchThread w = (ImageFetchThread) i.next();
				if(w.isAlive()) {
					running = true;
					break;
				}
			}
			// Parsed as (!running && !keepAlive) || stopped: with keepAlive set, idle workers do
			// not end the loop, but stopped always does.
			if(!running && !keepAlive || stopped) {
				return;
			} else {
				if(count % 20 == 0) {
					if(!canDownload()) {
						shutdown();
					}
					// After the reset, count is 0, a multiple of 4, so the count == 0 check below
					// skips the pause poll for that pass.
					if(count > 1000000) count = 0;
					// Example: numThreads 4 with threadLimit 2 gives 2; threadLimit 0 means no
					// cap.
					maxThreads = prefs.getInt("numThreads", 2);
					if(threadLimit != 0) {
						maxThreads = Math.min(threadLimit, maxThreads);
					}
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// appPaused must read true four times, with 400, 500 and 1100 ms sleeps between
			// readings, before the loop breaks and shutdown runs; any false reading resumes the
			// loop.
			if(count % 4 == 0) {
				if(count == 0) continue;
				paused = prefs.getBoolean("appPaused", false);
				if(paused) {
					try {
						Thread.sleep(400);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				} else continue;
				paused = prefs.getBoolean("appPaused", false);

				if(paused) {
					try {
						Thread.sleep(500);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				} else continue;
				paused = prefs.getBoolean("appPaused", false);
				if(paused) {
					try {
						Thread.sleep(1100);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				} else continue;
				paused = prefs.getBoolean("appPaused", false);
				if(paused) {
					break;
				}
			}
		}
		shutdown();
	}
}
