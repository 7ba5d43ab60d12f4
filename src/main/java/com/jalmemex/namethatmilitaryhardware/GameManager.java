/*
 * Holds one quiz session: a queue of Question objects, the current question and a ScoreTracker
 * that decides when the goal is reached. The constructor starts a background thread that splits
 * the settings' categories, sizes the tracker from that split, starts a QuestionBuilder and then
 * sets loaded. Questions arrive through addQuestion. Callers take them through getCurrentQuestion
 * and advanceIfAnswered, which wait in 10 ms steps until one is queued or releaseAll sets
 * finished. The transient app and quizThread fields are skipped by Java serialization, so app has
 * to be supplied again through attachApp.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class GameManager implements Serializable {
	/**
	 * Pending questions. addQuestion appends at the tail and advanceQuestion removes from index 0,
	 * both while holding this object's lock.
	 */
	private List					questions;
	private QuestionBuilder			questionLoader;
	transient DownloadManager		quizThread;
	private Question				currentQuestion;
	private ScoreTracker			progress;
	/**
	 * Volatile because the polling loops in advanceQuestion and awaitQuestions read these flags on
	 * threads other than the one setting them: loadQuestions sets loaded and releaseAll sets
	 * finished.
	 */
	private volatile boolean		loaded			= false;
	private volatile boolean		finished		= false;
	private transient MyApp			app;
	private int						requiredCorrect;
	/**
	 * Mirrors questions.size() and is volatile, so advanceQuestion can poll it without taking the
	 * lock.
	 */
	private volatile int			questionCount;
	private Set						includedCategories;
	private Set						excludedCategories;
	boolean							enabled			= true;

	/**
	 * The scale and baseline of 6 hold until the loader thread replaces them with the category
	 * counts. A requiredCorrect of 5 is the default goal and can be changed with
	 * setRequiredCorrect.
	 */
	public GameManager(MyApp app) {
		this.app = app;
		questions = new ArrayList(6);
		progress = new ScoreTracker();
		includedCategories = GameSettings.getIncludes();
		excludedCategories = GameSettings.getExcludes();
		progress.setScale(6);
		progress.setBaseline(6);
		new Thread(new Runnable() {
			public void run() {
				loadQuestions();
			};
		}).start();
		requiredCorrect = 5;
	}

	/**
	 * Serializes this object under the name "gameMan". On a ConcurrentModificationException it
	 * reports the failure and retries on a new thread after 40 ms with c+1. Starting from 0, that
	 * allows at most four attempts (c = 0, 1, 2, 3), because retries stop once c exceeds 2.
	 */
	private synchronized void saveWithRetry(final int c) {
		try {
			AppHelper.writeSerialized(app.getApplicationContext(), this,
					"gameMan");
		} catch (final ConcurrentModificationException e) {
			Analytics.sendStats(
					app,
					app.prefs,
							"ConcurrentModificationException in GameMan c:"
									+ c);
			if (c <= 2)
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(40);
						} catch (final InterruptedException e1) {
							e1.printStackTrace();
						}
						saveWithRetry(c + 1);
					};
				}).start();
			e.printStackTrace();
		}
	}

	/**
	 * Splits included and excluded categories through the tracker's index. The scale becomes the
	 * included count and the baseline the total of both lists; for example, 4 included and 2
	 * excluded give scale 4 and baseline 6.
	 */
	private void loadQuestions() {
		final Pair categories = app.getTracker().getIndex()
				.partition(includedCategories, excludedCategories);
		final List includedList = (List) categories.first;
		final List excludedList = (List) categories.second;
		progress.setScale(includedList.size());
		progress.setBaseline(includedList.size() + excludedList.size());

		final List<String> variantNames = app.getTracker().getDatabase()
				.variantsFor(includedList);
		questionLoader = new QuestionBuilder(this, app, includedList,
				excludedList, variantNames);
		questionLoader.start();
		// Set only after questionLoader is assigned and started, so awaitQuestions, which waits on
		// this flag, finds a builder to signal.
		loaded = true;
	}

	/**
	 * Blocks the caller in 10 ms steps until a question is queued or the session is finished. Once
	 * finished, currentQuestion is left unchanged.
	 */
	private void advanceQuestion() {
		while (questionCount == 0 && !finished) {
			Math.random();
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!finished) {
			// Drops the outgoing question's image reference before the question is replaced.
			if (currentQuestion != null)
				currentQuestion.setImage(null);
			// questionCount is reset from the list size after removal, under the lock addQuestion
			// takes, so the two keep it in step with the list.
			synchronized (this) {
				currentQuestion = (Question) questions.remove(0);
				questionCount = questions.size();
			}
		}
	}

	public synchronized ScoreTracker getProgress() {
		return progress;
	}

	public void setRequiredCorrect(final int i) {
		requiredCorrect = i;
	}

	/**
	 * Restores the transient app reference, then builds a new category split and builder on the
	 * calling thread while holding the lock.
	 */
	public synchronized void attachApp(final MyApp a) {
		app = a;
		loadQuestions();
	}

	public synchronized void addQuestion(final Question q) {
		questions.add(q);
		questionCount = questions.size();
	}

	/**
	 * Runs loadQuestions on the caller's thread, so awaitQuestions finds loaded already true and
	 * goes straight to asking the builder to finish.
	 */
	public void prepareQuestions() {
		loadQuestions();
		awaitQuestions();
	}

	/**
	 * Picks num images from the current settings' split and hands them to one "quiz"
	 * DownloadManager. A missing or dead manager is replaced and a paused one is resumed, so
	 * repeated calls feed the same live thread.
	 */
	public synchronized void startQuiz(int num) {
		Pair categories = app.getTracker().getIndex()
				.partition(GameSettings.getIncludes(),
						GameSettings.getExcludes());
		List includedList = (List) categories.first;
		List excludedList = (List) categories.second;
		List quiz = app.getTracker().getProgress()
				.selectImages(includedList, excludedList, num);
		if (quizThread == null || !quizThread.isAlive()) {
			quizThread = new DownloadManager(app.getApplicationContext(),
					app.prefs, null, null, "quiz", true, "gameMan", 1);
			quizThread.start();
		} else if (quizThread.isPaused()) {
			quizThread.unpause();
		}
		quizThread.addAll(quiz);
	}

	/**
	 * Waits in 10 ms steps for loadQuestions to finish. It returns with no further action if
	 * releaseAll ends the session first; otherwise it asks the builder to finish.
	 */
	public void awaitQuestions() {
		while (!loaded)
			if (finished)
				return;
			else
				try {
					Thread.sleep(10);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
		if (questionLoader != null)
			questionLoader.requestFinish();
	}

	/**
	 * Stops the builder and the download thread, clears the images of queued questions and sets
	 * finished. Setting finished lets any thread polling in advanceQuestion or awaitQuestions
	 * return.
	 */
	public synchronized void releaseAll() {
		if (questionLoader != null)
			questionLoader.requestStop();
		if (quizThread != null)
			quizThread.shutdown();
		for (final Iterator iterator = questions.iterator(); iterator.hasNext();)
			((Question) iterator.next()).setImage(null);
		finished = true;
	}

	public int getQuestionCount() {
		return questionCount;
	}

	public int getRequiredCorrect() {
		return requiredCorrect;
	}

	/**
	 * Compares the tracker's value count with requiredCorrect; for example, 5 values against the
	 * default 5 gives true. A null tracker gets one 50 ms wait and a recheck, and the result is
	 * false if it is still null.
	 */
	public boolean hasReachedGoal() {
		boolean goalReached = false;
		if (progress == null)
			try {
				Thread.sleep(50);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		if (progress != null)
			goalReached = progress.getValueCount() >= requiredCorrect;
		return goalReached;
	}

	/**
	 * With no current question it advances up to three times, reporting each attempt. If the
	 * question then has no image, it loads one by image name, and advances once more if that load
	 * gives null.
	 */
	public Question getCurrentQuestion() {
		if (currentQuestion == null) {
			Analytics.sendEvent(app,
					"error1: getCurrQuestion() currentQuestion == null done:"
							+ finished);
			advanceQuestion();
		}
		if (currentQuestion == null) {
			Analytics.sendEvent(app,
					"error2: getCurrQuestion() currentQuestion == null done:"
							+ finished);
			advanceQuestion();
		}
		if (currentQuestion == null) {
			Analytics.sendEvent(app,
					"error3: getCurrQuestion() currentQuestion == null done:"
							+ finished);
			advanceQuestion();
		}
		if (currentQuestion.getImage() == null) {
			Drawable d = app.getTracker().getProgress()
					.loadDrawable(currentQuestion.getImageName());
			currentQuestion.setImage(d);
			if (currentQuestion.getImage() == null) {
				Log.w("wtf", "gameman drawable is null");
				advanceQuestion();
			}
		}
		return currentQuestion;
	}

	/**
	 * Moves on only when there is no current question or it has been answered, so an unanswered
	 * question stays current.
	 */
	public void advanceIfAnswered() {
		if (currentQuestion == null || currentQuestion.isAnswered())
			advanceQuestion();
	}

	/**
	 * Joins with commas and no trailing comma by comparing the index with size-1; for example, {a,
	 * b, c} gives "a,b,c" and an empty set gives an empty string. Order follows the set's
	 * iterator.
	 */
	public synchronized String getIncludedCategoriesString() {
		final StringBuilder accum = new StringBuilder();
		int i = 0;
		for (final Iterator iterator = includedCategories.iterator(); iterator
				.hasNext();) {
			final String curr = (String) iterator.next();
			accum.append(curr);
			if (i < includedCategories.size() - 1)
				accum.append(",");
			i++;
		}
		return accum.toString();
	}

	/**
	 * Same join as getIncludedCategoriesString, over the excluded categories.
	 */
	public synchronized String getExcludedCategoriesString() {
		final StringBuilder accum = new StringBuilder();
		int i = 0;
		for (final Iterator iterator = excludedCategories.iterator(); iterator
				.hasNext();) {
			final String curr = (String) iterator.next();
			accum.append(curr);
			if (i < excludedCategories.size() - 1)
				accum.append(",");
			i++;
		}
		return accum.toString();
	}

	/**
	 * Runs the save with retry counter 0 on a new thread, so the caller does not wait for the
	 * write.
	 */
	public synchronized void saveStateAsync() {
		new Thread(new Runnable() {
			public void run() {
				saveWithRetry(0);
			};
		}).start();
	}
}
