/*
 * Steps screenshot mode through one question at a time. ShowImage.nextQuestion starts it on its
 * own thread, and it saves JPEG captures of the activity's whole window to the external app
 * directory, tapping through the game by posting command strings to the activity's handler. From
 * question 2 on, a run captures, posts clickRandomChoice, captures again and finally posts
 * clickAdvance. The picture click that follows calls nextQuestion, which starts the next task, so
 * the chain runs until the game reports its goal reached.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final class ScreenshotTask implements Runnable {
	
	/**
	 * The game screen being captured; its handler, application and first option view are read from
	 * this background thread.
	 */
	final ShowImage activity;
	
	ScreenshotTask(ShowImage c){
		activity = c;
	}
	
	public final void run(){
		// Captures happen only while the question number is below 50, but the clicks below still
		// run, so later questions advance without screenshots.
		int maxQuestionsToDo = 50;
		// One-based number of the current question, e.g. 3 recorded answers give question 4.
		int qIndex = ((MyApp )activity.getApplication()).getTracker().getGame().getProgress().getValueCount() + 1;
		if(!((MyApp )activity.getApplication()).getTracker().getGame().hasReachedGoal()){
			
			try {
				// nextQuestion posts its refresh before starting this thread, so the pause lets
				// the UI thread draw the new question first.
				Thread.sleep(180);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			File dir = StorageHelper.getExternalAppDirectory(activity.activity);
			dir.mkdirs();
			
			if(qIndex < maxQuestionsToDo){
				
				View rootView = activity.option1View.getRootView();
				rootView.setDrawingCacheEnabled(true);
				Bitmap screen = Bitmap.createBitmap(rootView.getDrawingCache());
				rootView.setDrawingCacheEnabled(false);
				
				String locale = ((MyApp )activity.getApplication()).prefs.getString("language", "");
				
				// Named from the language setting and the image name up to its first dot, plus _1
				// before an answer or _2 after, e.g. en and abc.png unanswered give
				// en-ss_abc_1.jpg.
				String suffix = ((MyApp )activity.getApplication()).getTracker().getGame()
						.getCurrentQuestion().getImageName().split("\\.")[0];
				if(((MyApp )activity.getApplication()).getTracker().getGame().getCurrentQuestion().isAnswered()){
					suffix += "_2";
				}
				else{
					suffix += "_1";
				}

		    	File screenfile = new File(dir, locale + "-ss_" + suffix + ".jpg");
		    	try {
		    		FileOutputStream out = new FileOutputStream(screenfile);
		    		screen.compress(Bitmap.CompressFormat.JPEG, 90, out);
		    		try {
		    			out.flush();
		    		} finally {
		    			out.close();
		    		}
		    	} catch (FileNotFoundException e) {
		    		e.printStackTrace();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
			}
			
			// click button again
			
			try {
				Thread.sleep(180);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			// From question 2 on, an answer is tapped between captures so the second one is the _2
			// file; on question 1 both captures write the same _1 file.
			if(qIndex > 1){
				Message msg = activity.handler.obtainMessage();
				msg.obj = "clickRandomChoice";
				activity.handler.sendMessage(msg);
			}
			
			try {
				Thread.sleep(180);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			
			if(qIndex < maxQuestionsToDo){
		    	
				View rootView = activity.option1View.getRootView();
				rootView.setDrawingCacheEnabled(true);
				Bitmap screen = Bitmap.createBitmap(rootView.getDrawingCache());
				rootView.setDrawingCacheEnabled(false);
				
				String locale = ((MyApp )activity.getApplication()).prefs.getString("language", "");
				
				
				String suffix = ((MyApp )activity.getApplication()).getTracker().getGame()
						.getCurrentQuestion().getImageName().split("\\.")[0];
				if(((MyApp )activity.getApplication()).getTracker().getGame().getCurrentQuestion().isAnswered()){
					suffix += "_2";
				}
				else{
					suffix += "_1";
				}

		    	File screenfile = new File(dir, locale + "-ss_" + suffix + ".jpg");
		    	try {
		    		FileOutputStream out = new FileOutputStream(screenfile);
		    		screen.compress(Bitmap.CompressFormat.JPEG, 90, out);
		    		try {
		    			out.flush();
		    		} finally {
		    			out.close();
		    		}
		    	} catch (FileNotFoundException e) {
		    		e.printStackTrace();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
			}
			
			if(qIndex==1){
				Message msg = activity.handler.obtainMessage();
				msg.obj = "clickRandomChoice";
				activity.handler.sendMessage(msg);
			}
			
			try {
				Thread.sleep(180);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			// Clicks the picture, which calls nextQuestion and starts the next task.
			Message msg = activity.handler.obtainMessage();
			msg.obj = "clickAdvance";
			activity.handler.sendMessage(msg);
		}
	}
}
