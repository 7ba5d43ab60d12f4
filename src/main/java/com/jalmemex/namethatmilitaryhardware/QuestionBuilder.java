/*
 * Runs on its own thread and feeds questions to a GameManager. run first builds the candidate pool
 * from the constructor lists, then waits for requestFinish, then builds a question whenever the
 * callback holds fewer than three, until requestStop. buildQuestion draws the correct image at
 * random under rules that relax as the attempt count rises. It then scores every candidate against
 * that image with ItemMatcher and picks three distractors whose scores add up to a total set by
 * the difficulty preference. The recent lists, category weights and candidate pool are shared by
 * these methods, which all lock on the builder.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Background thread that generates quiz questions.
 * Selects a correct answer, then picks 3 plausible distractors using
 * weighted field matching. Difficulty controls how similar distractors
 * are to the correct answer. Recently-used items and tags are tracked
 * to avoid repeats.
 */
public final class QuestionBuilder extends Thread {
    private GameManager callback;
    /**
     * volatile so a request from another thread is seen by the loops in run; once it is set,
     * refreshPool returns without doing anything.
     */
    private volatile boolean stopRequested;
    private Set ignoredTokens;
    private volatile boolean finishRequested;
    private List primaryItems;
    private List secondaryItems;
    private List imageNames;
    /**
     * Weight for each category, read from its "catWeight:" preference with a default of 1.0; a
     * category is added once and never reloaded after that.
     */
    Map categoryWeights;
    /**
     * ItemMatchers for every primary item plus a random share of the secondary items; each
     * refreshPool builds it again.
     */
    private List candidates;
    /**
     * Holds the last ten accepted image names, oldest first; recentTokens holds their decoded
     * names the same way, and buildQuestion trims both.
     */
    private List recentImages;
    private List recentTokens;
    private Set tokens;
    private MyApp app;
    private StringBuilder buffer;
    private List filtered;
    private Set pendingKeys;
    /**
     * Database total at the last check; maybeRefresh compares the current total with it to see how
     * much the database changed.
     */
    private int lastCount;
    String currentImage;
    /**
     * Scratch arrays reused for every matchScore call.
     */
    int[] distanceBuf;
    int[] indexBuf;
    int seed;

    public QuestionBuilder(final GameManager callback, final MyApp app, final List primaryItems, final List secondaryItems, final List imageNames) {
        super();
        this.stopRequested = false;
        this.finishRequested = false;
        this.categoryWeights = new HashMap();
        this.recentImages = new LinkedList();
        this.recentTokens = new LinkedList();
        this.seed = (int) (Math.random() * 1000.0);
        this.tokens = new HashSet();
        this.buffer = new StringBuilder();
        this.filtered = new ArrayList();
        this.pendingKeys = new HashSet(32);
        this.currentImage = "";
        this.distanceBuf = new int[40];
        this.indexBuf = new int[40];
        this.ignoredTokens = new TreeSet();
        this.callback = callback;
        this.app = app;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.imageNames = imageNames;
    }

    /**
     * When rebuildFromSettings is true the item pools are rebuilt from the current include and
     * exclude settings; otherwise the lists from the constructor are reused.
     */
    private synchronized void refreshPool(final boolean rebuildFromSettings) {
        if (this.stopRequested) {
            return;
        }
        this.tokens.clear();
        this.lastCount = this.app.getTracker().getDatabase().totalCount();
        if (rebuildFromSettings) {
            final Pair splitCategories = this.app.getTracker().getIndex().partition(GameSettings.getIncludes(), GameSettings.getExcludes());
            this.primaryItems = (List) splitCategories.first;
            this.secondaryItems = (List) splitCategories.second;
            this.imageNames = this.app.getTracker().getDatabase().variantsFor(this.primaryItems);
        }
        // The ignored tokens are re-read from preferences on each refresh and passed to every new
        // matcher.
        this.ignoredTokens = AppHelper.splitToHashSet(this.app.prefs.getString("tokensToIgnore", ""));
        this.candidates = new ArrayList(this.primaryItems.size());
        final StringBuilder sb = new StringBuilder();
        for (final ImageItem item : (List<ImageItem>) this.primaryItems) {
            this.tokens.addAll(item.categories);
            final int originalCount = this.app.getTracker().getDatabase().originalCount(item.name);
            this.candidates.add(new ItemMatcher(item, originalCount, this.ignoredTokens, sb));
        }
        final int difficulty = this.app.prefs.getInt("difficulty", 50);
        for (final ImageItem item : (List<ImageItem>) this.secondaryItems) {
            this.tokens.addAll(item.categories);
            final int originalCount = this.app.getTracker().getDatabase().originalCount(item.name);
            // A secondary item with more than two originals always passes the first test, and
            // others pass 10% of the time; each one that passes is then kept with probability
            // difficulty/100, so at difficulty 50 about half of them join the pool.
            if (originalCount > 2 || Math.random() < 0.1) {
                if (Math.random() * 100.0 < difficulty) {
                    this.candidates.add(new ItemMatcher(item, originalCount, this.ignoredTokens, sb));
                }
            }
        }
        // Only categories without a weight are read from preferences, so weights already in the
        // map survive every refresh.
        for (final Object category : this.tokens) {
            if (!this.categoryWeights.keySet().contains(category)) {
                this.categoryWeights.put((String) category, this.app.prefs.getFloat("catWeight:" + (String) category, 1.0f));
            }
        }
    }

    private synchronized void maybeRefresh() {
        final int totalCount = this.app.getTracker().getDatabase().totalCount();
        final int countChange = Math.abs(totalCount - this.lastCount);
        this.lastCount = totalCount;
        // A full rebuild needs the database total to have moved by more than 7 since the last
        // check. It happens on a 30% roll when fewer than 60 images are in play, or else on a 5%
        // roll under 170 images; each branch rolls its own random number.
        if (Math.random() < 0.3 && this.imageNames.size() < 60 && countChange > 7) {
            this.refreshPool(true);
        } else if (Math.random() > 0.95 && this.imageNames.size() < 170 && countChange > 7) {
            this.refreshPool(true);
        } else if (Math.random() < 0.75) {
            this.filtered.clear();
            for (final String s : (List<String>) this.imageNames) {
                if (!this.app.getTracker().getRecents().containsItem(s)) {
                    this.filtered.add(s);
                }
            }
            this.pendingKeys.clear();
            for (final String s2 : (List<String>) this.filtered) {
                this.pendingKeys.add(AppHelper.decodeUnderscoresInto(s2, this.buffer));
                if (this.pendingKeys.size() > 20) {
                    break;
                }
            }
            // With at least 20 fresh names a ten-question quiz starts only on a 20% roll; with,
            // say, 12 fresh names startQuiz(10) always runs.
            if (20 <= this.pendingKeys.size() && !(Math.random() < 0.2)) {
                return;
            }
            this.app.getTracker().getGame().startQuiz(10);
        }
    }

    private synchronized Question buildQuestion() {
        final int difficulty = this.app.prefs.getInt("difficulty", 50);
        // The target item index is difficulty/5, so the default of 50 gives 10.
        final int targetIndex = difficulty / 5;
        this.currentImage = "no_image__0";
        final RecentItems recents = this.app.getTracker().getRecents();
        boolean startShortQuiz = false;
        int attempt = 0;
        final boolean sdCardReadable = this.app.prefs.getBoolean(AppHelper.sdCardReadableKey, false);
        int lastImagePos;
        int lastNamePos;
        String correctName;
        ImageItem correctItem;
        // Attempts loosen as attempt grows: each hundred tries allows a wider index distance and
        // checks a different recent list. Loop ends at the first pass in a band below 1500 or at try 2000.
        while (true) {
            ++attempt;
            // Draws uniformly from imageNames, which must not be empty or get throws; a name
            // missing from the index is logged and the loop draws again, with the attempt already
            // counted.
            this.currentImage = (String) this.imageNames.get((int) (Math.random() * this.imageNames.size()));
            correctName = AppHelper.decodeUnderscores(this.currentImage);
            correctItem = this.app.getTracker().getIndex().get(correctName);
            if (correctItem == null) {
                Log.e("wtf", "in qbuilder correct item is null!!!! ");
            } else {
                final int indexDistance = Math.abs(correctItem.index - targetIndex);
                final float roll = (float) Math.random();
                // For the first 799 tries, screenshot mode takes only images in appCache, and the
                // highest rank it accepts grows with the attempt count: 20 below try 50, up to 110
                // below try 550, then 300. Images missing from appCache are skipped and still
                // count as tries.
                if (this.app.isScreenshotMode && attempt < 800) {
                    if (!AppHelper.appCache.containsKey(this.currentImage)) {
                        continue;
                    }
                    final int rank = (Integer) AppHelper.appCache.get(this.currentImage);
                    if (rank > 300) {
                        // Decrementing attempt means such images never use up the screenshot-mode
                        // try budget.
                        --attempt;
                        continue;
                    } else {
                        if (attempt < 50 && rank > 20) {
                            continue;
                        }
                        if (attempt < 100 && rank > 25) {
                            continue;
                        }
                        if (attempt < 200 && rank > 30) {
                            continue;
                        }
                        if (attempt < 250 && rank > 40) {
                            continue;
                        }
                        if (attempt < 350 && rank > 50) {
                            continue;
                        }
                        if (attempt < 450 && rank > 80) {
                            continue;
                        }
                        if (attempt < 550 && rank > 110) {
                            continue;
                        }
                    }
                }
                // in screenshot mode the difficulty distance check is mostly skipped
                if (!(this.app.isScreenshotMode && !(Math.random() < 0.02))) {
                    if (attempt < 100) {
                        // The allowed index distance grows linearly inside each band: at attempt
                        // 50 an item passes only within 10 of the target, and a roll of 0.99 or
                        // more (0.94 in later bands) lets it through anyway.
                        if (indexDistance > 20.0f * ((float) attempt / 100.0f) && roll < 0.99f) {
                            continue;
                        }
                    } else if (attempt < 200) {
                        if (indexDistance > 20.0f * ((attempt - 100.0f) / 100.0f) && roll < 0.94f) {
                            continue;
                        }
                    } else if (attempt < 300) {
                        if (indexDistance > 20.0f * ((attempt - 200.0f) / 100.0f) && roll < 0.94f) {
                            continue;
                        }
                    } else if (attempt < 400) {
                        if (indexDistance > 20.0f * ((attempt - 300.0f) / 100.0f) && roll < 0.94f) {
                            continue;
                        }
                    } else if (attempt < 1500) {
                        // This band stretches over 1100 tries, so at attempt 950 the allowance is
                        // 10; from 1500 on there is no distance check.
                        if (indexDistance > 20.0f * ((attempt - 400.0f) / 1100.0f) && roll < 0.94f) {
                            continue;
                        }
                    }
                }
                // Without a readable SD card, an image that is marked, not unseen and not base is
                // rejected at any attempt count.
                if (!sdCardReadable && this.app.getTracker().getDatabase().isMarked(this.currentImage) && !this.app.getTracker().getDatabase().isUnseen(this.currentImage) && !this.app.getTracker().getDatabase().isBase(this.currentImage)) {
                    continue;
                }
                if (attempt < 100) {
                    // The first band demands a key not starting with "none" for 19 tries and, with
                    // an SD card, a marked image for 4 tries; the later bands keep these demands
                    // only for their first 10 and 5, then 5 and 3 tries.
                    if (attempt < 20 && (correctItem.key == null || correctItem.key.startsWith("none"))) {
                        continue;
                    }
                    if (attempt < 5 && sdCardReadable && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsItem(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsTag(correctName)) {
                        continue;
                    }
                    break;
                }
                else if (attempt < 200) {
                    if (attempt < 110 && (correctItem.key == null || correctItem.key.startsWith("none"))) {
                        continue;
                    }
                    if (attempt < 105 && sdCardReadable && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsItem(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsRanking(correctName)) {
                        continue;
                    }
                    break;
                }
                else if (attempt < 300) {
                    if (attempt < 205 && (correctItem.key == null || correctItem.key.startsWith("none"))) {
                        continue;
                    }
                    if (attempt < 203 && sdCardReadable && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsQuery(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsRanking(correctName)) {
                        continue;
                    }
                    // Passing in the 200s band asks for a five-question quiz on a 33% roll.
                    if (Math.random() < 0.33) {
                        startShortQuiz = true;
                    }
                    break;
                }
                else if (attempt < 400) {
                    // Set before the checks and never reset, so once the drawing reaches this band
                    // a short quiz is asked for even if the image is accepted in a later band.
                    startShortQuiz = true;
                    if (attempt < 305 && (correctItem.key == null || correctItem.key.startsWith("none"))) {
                        continue;
                    }
                    if (attempt < 303 && sdCardReadable && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsQuery(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsPick(correctName)) {
                        continue;
                    }
                    break;
                }
                else if (attempt < 1500) {
                    if (recents.containsSuggestion(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsPick(correctName)) {
                        continue;
                    }
                    break;
                }
                else if (attempt >= 2000) {
                    break;
                }
                // The image gets one coin flip for each position it sits past the front of
                // recentImages, and any heads rejects it: at index 3 the rejection odds are 1 -
                // 0.5^3 = 87.5%, while the oldest entry at index 0 is never rejected here.
                lastImagePos = this.recentImages.lastIndexOf(this.currentImage);
                if (this.recentImages.size() > 0 && lastImagePos >= 0) {
                    boolean b2 = false;
                    for (int i = 0; i < this.recentImages.size(); ++i) {
                        if (lastImagePos > i && Math.random() < 0.5) {
                            b2 = true;
                            break;
                        }
                    }
                    if (b2) {
                        continue;
                    }
                }
                // The name gets the same scheme with 25% flips: at index 2 the rejection odds are
                // 1 - 0.75^2, about 44%.
                lastNamePos = this.recentTokens.lastIndexOf(correctName);
                if (this.recentTokens.size() > 0 && lastNamePos >= 0) {
                    boolean b3 = false;
                    for (int j = 0; j < this.recentTokens.size(); ++j) {
                        if (lastNamePos > j && Math.random() < 0.25) {
                            b3 = true;
                            break;
                        }
                    }
                    if (b3) {
                        continue;
                    }
                }
                break;
            }
        }
        // Only the ten most recent picks are kept, so the position checks above look back ten
        // questions.
        this.recentImages.add(this.currentImage);
        while (this.recentImages.size() > 10) {
            this.recentImages.remove(0);
        }
        this.recentTokens.add(correctName);
        while (this.recentTokens.size() > 10) {
            this.recentTokens.remove(0);
        }
        if (startShortQuiz && this.callback.getQuestionCount() > 1) {
            this.app.getTracker().getGame().startQuiz(5);
        }
        final List<String> names = new ArrayList<String>(4);
        final List<String> labels = new ArrayList<String>(4);
        final List<ImageItem> items = new ArrayList<ImageItem>(4);
        names.add(correctName);
        labels.add(correctItem.label);
        items.add(correctItem);
        final int originalCount = this.app.getTracker().getDatabase().originalCount(correctItem.name);
        // The correct item gets its own matcher and is scored against every candidate; each score
        // is raised by 100000 and has up to 4 of random noise added, so equal matches can sort
        // differently between questions.
        final ItemMatcher correctMatcher = new ItemMatcher(correctItem, originalCount, this.ignoredTokens, new StringBuilder());
        for (final ItemMatcher candidate : (List<ItemMatcher>) this.candidates) {
            candidate.score = (float) (100000.0f + correctMatcher.matchScore(candidate, this.distanceBuf, this.indexBuf, this.categoryWeights) + Math.random() * 4.0);
        }
        // Sorted by ItemMatcher's own ordering; the sums below read ranks 1 to 3 and the last
        // three, so fewer than four candidates make get throw.
        Collections.sort(this.candidates);
        float bottomSum;
        float topSum = bottomSum = 0.0f;
        // Sums of ranks 1 to 3 and the last three bound the target total; higher difficulty moves
        // the target total from the low end towards topSum.
        for (int k = 1; k < 4; ++k) {
            topSum += ((ItemMatcher) this.candidates.get(k)).score;
        }
        for (int l = this.candidates.size() - 1; l > this.candidates.size() - 4; --l) {
            bottomSum += ((ItemMatcher) this.candidates.get(l)).score;
        }
        // For example, bottomSum 300030 and topSum 300090 at difficulty 50 give 300030 - 0.5 × 60
        // = 300000.
        float targetTotal = bottomSum - difficulty / 100.0f * Math.abs(topSum - bottomSum);
        final List<Integer> usedIndices = new ArrayList<Integer>(4);
        int bestIndex = -1;
        for (int slotsLeft = 3; slotsLeft > 0; --slotsLeft) {
            // Each slot aims at the remaining total divided by the slots left. The first two slots
            // add random jitter within plus or minus half the gap to the nearer bound, with the
            // bounds scaled to two-thirds for the second slot; the last slot takes whatever
            // remains.
            float slotTarget = targetTotal / slotsLeft;
            if (slotsLeft == 3) {
                final float jitter = Math.min(Math.abs(targetTotal - topSum), Math.abs(targetTotal - bottomSum));
                slotTarget = (float)(slotTarget + Math.random() * jitter - jitter / 2.0f);
            }
            else if (slotsLeft == 2) {
                final float jitter = (float) Math.min(Math.abs(targetTotal - topSum * 0.6666667), Math.abs(targetTotal - bottomSum * 0.6666667));
                slotTarget = (float)(slotTarget + Math.random() * jitter - jitter / 2.0f);
            }
            float bestDiff = 100000.0f;
            for (int i = 0; i < this.candidates.size(); ++i) {
                final float diff = Math.abs(((ItemMatcher) this.candidates.get(i)).score - slotTarget);
                // Candidates already used, or whose item name is already a choice (the correct
                // name included), are passed over.
                if (diff < bestDiff && !usedIndices.contains(i) && !names.contains(((ItemMatcher) this.candidates.get(i)).item.name)) {
                    bestDiff = diff;
                    bestIndex = i;
                }
            }
            // Subtracting the actual pick means a pick that overshoots or undershoots its share
            // moves the next slot's target to make up for it.
            targetTotal -= ((ItemMatcher) this.candidates.get(bestIndex)).score;
            usedIndices.add(bestIndex);
            final ImageItem item = ((ItemMatcher) this.candidates.get(bestIndex)).item;
            names.add(item.name);
            labels.add(item.label);
            items.add(item);
        }
        // Shuffles the labels up to 20 times and stops once the first label is shorter than the
        // longest by more than 4 (first four shuffles), by more than 2 (up to the tenth), or by
        // any amount after that; if none qualifies, the last shuffle stands.
        int max = 0;
        for (int i = 0; i < 4; ++i) {
            max = Math.max(max, labels.get(i).length());
        }
        for (int shuffleCount = 0; shuffleCount < 20; ++shuffleCount) {
            Collections.shuffle(labels);
            final int length = labels.get(0).length();
            if (shuffleCount < 4) {
                if (max - length > 4) {
                    break;
                }
                continue;
            }
            else if (shuffleCount < 10) {
                if (max - length > 2) {
                    break;
                }
                continue;
            }
            else if (max - length > 0) {
                break;
            }
        }
        // Rebuilds names in the shuffled label order by matching labels back to items; if two
        // items share a label, the later item's name fills both slots.
        for (int slot = 0; slot < 4; ++slot) {
            final String label = labels.get(slot);
            for (int j = 0; j < 4; ++j) {
                final ImageItem item = items.get(j);
                if (item.label.equals(label)) {
                    names.set(slot, item.name);
                }
            }
        }
        // Question finds the correct index by looking correctName up in the reordered names.
        final Question question = new Question(correctName, names, this.currentImage);
        this.app.getTracker().getRecents().addItem(this.currentImage);
        // The tag is recorded either way; maybeRefresh, which may rebuild the pool before the next
        // build, runs on a 70% roll only when the callback already holds more than one question.
        if (this.callback.getQuestionCount() > 1) {
            this.app.getTracker().getRecents().addTag(correctName);
            if (Math.random() < 0.7) {
                this.maybeRefresh();
            }
        }
        else {
            this.app.getTracker().getRecents().addTag(correctName);
        }
        return question;
    }

    /**
     * Checked between builds in both phases of run, so a build already in progress still finishes.
     */
    public final void requestStop() {
        this.stopRequested = true;
    }

    public final void requestFinish() {
        this.finishRequested = true;
    }

    @Override
    public final void run() {
        // The pool is built from the constructor lists before any waiting.
        this.refreshPool(false);
        // Phase one only waits for requestFinish, polling every 70 ms or every 990 ms while the
        // app is paused; requestStop ends the thread here before any question is built.
        while (!this.finishRequested) {
            if (this.stopRequested) {
                return;
            }
            if (this.app.isPausedFlag()) {
                try {
                    Thread.sleep(990L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            else {
                try {
                    Thread.sleep(70L);
                }
                catch (InterruptedException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        // Phase two keeps at least three questions queued: below that it builds without sleeping,
        // and otherwise it polls every 250 ms, or every 1800 ms when paused. An interrupt is
        // printed and the loop goes on.
        while (!this.stopRequested) {
            if (this.callback.getQuestionCount() >= 3) {
                if (this.app.isPausedFlag()) {
                    try {
                        Thread.sleep(1800L);
                    }
                    catch (InterruptedException ex3) {
                        ex3.printStackTrace();
                    }
                }
                else {
                    try {
                        Thread.sleep(250L);
                    }
                    catch (InterruptedException ex4) {
                        ex4.printStackTrace();
                    }
                }
            }
            else {
                // buildQuestion holds the builder lock and may call refreshPool through
                // maybeRefresh before returning.
                final Question question = this.buildQuestion();
                this.callback.addQuestion(question);
            }
        }
    }
}
