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
    private volatile boolean stopRequested;
    private Set ignoredTokens;
    private volatile boolean finishRequested;
    private List primaryItems;
    private List secondaryItems;
    private List imageNames;
    Map categoryWeights;
    private List candidates;
    private List recentImages;
    private List recentTokens;
    private Set tokens;
    private MyApp app;
    private StringBuilder buffer;
    private List filtered;
    private Set pendingKeys;
    private int lastCount;
    String currentImage;
    int[] distanceBuf;
    int[] indexBuf;
    int[] flagBuf;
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
        this.flagBuf = new int[40];
        this.ignoredTokens = new TreeSet();
        this.callback = callback;
        this.app = app;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.imageNames = imageNames;
    }

    /**
     * When b is true the item pools are rebuilt from the current include and exclude settings;
     * otherwise the lists from the constructor are reused.
     */
    private synchronized void refreshPool(final boolean b) {
        System.currentTimeMillis();
        if (this.stopRequested) {
            return;
        }
        this.tokens.clear();
        this.lastCount = this.app.getTracker().getDatabase().totalCount();
        if (b) {
            final Pair splitCategories = this.app.getTracker().getIndex().partition(GameSettings.getIncludes(), GameSettings.getExcludes());
            this.primaryItems = (List) splitCategories.first;
            this.secondaryItems = (List) splitCategories.second;
            this.imageNames = this.app.getTracker().getDatabase().variantsFor(this.primaryItems);
        }
        this.ignoredTokens = AppHelper.splitToHashSet(this.app.prefs.getString("tokensToIgnore", ""));
        this.candidates = new ArrayList(this.primaryItems.size());
        final StringBuilder sb = new StringBuilder();
        for (final ImageItem e : (List<ImageItem>) this.primaryItems) {
            this.tokens.addAll(e.categories);
            final int originalCount = this.app.getTracker().getDatabase().originalCount(e.name);
            final ItemMatcher e2 = new ItemMatcher(e, originalCount, this.ignoredTokens, sb);
            this.candidates.add(e2);
        }
        final int int1 = this.app.prefs.getInt("difficulty", 50);
        for (final ImageItem e3 : (List<ImageItem>) this.secondaryItems) {
            this.tokens.addAll(e3.categories);
            final int originalCount2 = this.app.getTracker().getDatabase().originalCount(e3.name);
            // A secondary item joins the distractor pool only if seen more than twice, or by 10%
            // chance, and then only with probability difficulty percent; at difficulty 50 roughly
            // half the eligible ones.
            if (originalCount2 > 2 || Math.random() < 0.1) {
                if (Math.random() * 100.0 < int1) {
                    final ItemMatcher e4 = new ItemMatcher(e3, originalCount2, this.ignoredTokens, sb);
                    this.candidates.add(e4);
                }
            }
        }
        // Category weights are loaded once per token and kept; later refreshes do not reread a
        // stored weight.
        for (final Object next : this.tokens) {
            if (!this.categoryWeights.keySet().contains(next)) {
                this.categoryWeights.put((String) next, this.app.prefs.getFloat("catWeight:" + (String) next, 1.0f));
            }
        }
    }

    private synchronized void maybeRefresh() {
        System.currentTimeMillis();
        final int totalCount = this.app.getTracker().getDatabase().totalCount();
        final int abs = Math.abs(totalCount - this.lastCount);
        this.lastCount = totalCount;
        // Pool rebuild needs more than 7 new database entries since the last check; small image
        // pools (under 60) rebuild far more often than ones under 170.
        if (Math.random() < 0.3 && this.imageNames.size() < 60 && abs > 7) {
            this.refreshPool(true);
        } else if (Math.random() > 0.95 && this.imageNames.size() < 170 && abs > 7) {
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
                final String decodeUnderscoresInto = AppHelper.decodeUnderscoresInto(s2, this.buffer);
                this.pendingKeys.add(decodeUnderscoresInto);
                if (this.pendingKeys.size() > 20) {
                    break;
                }
            }
            // A quiz of 10 starts when fewer than 20 unseen keys remain, or otherwise with 20%
            // chance.
            if (20 <= this.pendingKeys.size() && !(Math.random() < 0.2)) {
                return;
            }
            this.app.getTracker().getGame().startQuiz(10);
        }
    }

    private synchronized Question buildQuestion() {
        final int int1 = this.app.prefs.getInt("difficulty", 50);
        // The target index is difficulty divided by 5, e.g. difficulty 50 prefers items with index
        // near 10.
        final int n = int1 / 5;
        this.currentImage = "no_image__0";
        final RecentItems recents = this.app.getTracker().getRecents();
        boolean b = false;
        int n2 = 0;
        final boolean boolean1 = this.app.prefs.getBoolean(AppHelper.sdCardReadableKey, false);
        int n3;
        int n4;
        String decodeUnderscores;
        ImageItem itemFromCategoriesAndTag;
        // Attempts loosen by n2: each hundred tries allows a wider index distance and checks a
        // different recent list. Loop ends at the first pass in a band below 1500 or at try 2000.
        while (true) {
            ++n2;
            int int2 = (int) (Math.random() * this.imageNames.size());
            this.currentImage = (String) this.imageNames.get(int2);
            decodeUnderscores = AppHelper.decodeUnderscores(this.currentImage);
            itemFromCategoriesAndTag = this.app.getTracker().getIndex().get(decodeUnderscores);
            if (itemFromCategoriesAndTag == null) {
                Log.e("wtf", "in qbuilder correct item is null!!!! ");
            } else {
                final int abs = Math.abs(itemFromCategoriesAndTag.index - n);
                final float n5 = (float) Math.random();
                if (this.app.isScreenshotMode && n2 < 800) {
                    if (!AppHelper.appCache.containsKey(this.currentImage)) {
                        continue;
                    }
                    final int int3 = (Integer) AppHelper.appCache.get(this.currentImage);
                    if (int3 > 300) {
                        // Decrementing n2 means such images never use up the screenshot-mode try
                        // budget.
                        --n2;
                        continue;
                    } else {
                        if (n2 < 50 && int3 > 20) {
                            continue;
                        }
                        if (n2 < 100 && int3 > 25) {
                            continue;
                        }
                        if (n2 < 200 && int3 > 30) {
                            continue;
                        }
                        if (n2 < 250 && int3 > 40) {
                            continue;
                        }
                        if (n2 < 350 && int3 > 50) {
                            continue;
                        }
                        if (n2 < 450 && int3 > 80) {
                            continue;
                        }
                        if (n2 < 550 && int3 > 110) {
                            continue;
                        }
                    }
                }
                // in screenshot mode the difficulty distance check is mostly skipped
                if (!(this.app.isScreenshotMode && !(Math.random() < 0.02))) {
                    if (n2 < 100) {
                        // Allowed distance grows from 0 to 20 across each band, e.g. at try 50 an
                        // index more than 10 away is rejected 99% of the time.
                        if (abs > 20.0f * ((0.0f + n2 + 0.0f) / 100.0f) && n5 < 0.99f) {
                            continue;
                        }
                    } else if (n2 < 200) {
                        if (abs > 20.0f * ((0.0f + n2 + (-100.0f)) / 100.0f) && n5 < 0.94f) {
                            continue;
                        }
                    } else if (n2 < 300) {
                        if (abs > 20.0f * ((0.0f + n2 + (-200.0f)) / 100.0f) && n5 < 0.94f) {
                            continue;
                        }
                    } else if (n2 < 400) {
                        if (abs > 20.0f * ((0.0f + n2 + (-300.0f)) / 100.0f) && n5 < 0.94f) {
                            continue;
                        }
                    } else if (n2 < 1500) {
                        if (abs > 20.0f * ((0.0f + n2 + (-400.0f)) / 1100.0f) && n5 < 0.94f) {
                            continue;
                        }
                    }
                }
                if (!boolean1 && this.app.getTracker().getDatabase().isMarked(this.currentImage) && !this.app.getTracker().getDatabase().isUnseen(this.currentImage) && !this.app.getTracker().getDatabase().isBase(this.currentImage)) {
                    continue;
                }
                if (n2 < 100) {
                    if (n2 < 20 && (itemFromCategoriesAndTag.key == null || itemFromCategoriesAndTag.key.startsWith("none"))) {
                        continue;
                    }
                    if (n2 < 5 && boolean1 && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsItem(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsTag(decodeUnderscores)) {
                        continue;
                    }
                    break;
                }
                else if (n2 < 200) {
                    if (n2 < 110 && (itemFromCategoriesAndTag.key == null || itemFromCategoriesAndTag.key.startsWith("none"))) {
                        continue;
                    }
                    if (n2 < 105 && boolean1 && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsItem(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsRanking(decodeUnderscores)) {
                        continue;
                    }
                    break;
                }
                else if (n2 < 300) {
                    if (n2 < 205 && (itemFromCategoriesAndTag.key == null || itemFromCategoriesAndTag.key.startsWith("none"))) {
                        continue;
                    }
                    if (n2 < 203 && boolean1 && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsQuery(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsRanking(decodeUnderscores)) {
                        continue;
                    }
                    if (Math.random() < 0.33) {
                        b = true;
                    }
                    break;
                }
                else if (n2 < 400) {
                    b = true;
                    if (n2 < 305 && (itemFromCategoriesAndTag.key == null || itemFromCategoriesAndTag.key.startsWith("none"))) {
                        continue;
                    }
                    if (n2 < 303 && boolean1 && !this.app.getTracker().getDatabase().isMarked(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsQuery(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsPick(decodeUnderscores)) {
                        continue;
                    }
                    break;
                }
                else if (n2 < 1500) {
                    if (recents.containsSuggestion(this.currentImage)) {
                        continue;
                    }
                    if (recents.containsPick(decodeUnderscores)) {
                        continue;
                    }
                    break;
                }
                else if (n2 >= 2000) {
                    break;
                }
                // Images repeated from the last ten picks are rejected with a chance that rises
                // the older their last position; only reached for tries 1500 to 1999.
                n3 = this.recentImages.lastIndexOf(this.currentImage);
                if (this.recentImages.size() > 0 && n3 >= 0) {
                    boolean b2 = false;
                    for (int i = 0; i < this.recentImages.size(); ++i) {
                        if (n3 > i && Math.random() < 0.5) {
                            b2 = true;
                            break;
                        }
                    }
                    if (b2) {
                        continue;
                    }
                }
                n4 = this.recentTokens.lastIndexOf(decodeUnderscores);
                if (this.recentTokens.size() > 0 && n4 >= 0) {
                    boolean b3 = false;
                    for (int j = 0; j < this.recentTokens.size(); ++j) {
                        if (n4 > j && Math.random() < 0.25) {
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
        this.recentImages.add(this.currentImage);
        while (this.recentImages.size() > 10) {
            this.recentImages.remove(0);
        }
        this.recentTokens.add(decodeUnderscores);
        while (this.recentTokens.size() > 10) {
            this.recentTokens.remove(0);
        }
        // A short quiz of 5 starts when the relaxed bands were used and more than one question is
        // queued.
        if (b && this.callback.getQuestionCount() > 1) {
            this.app.getTracker().getGame().startQuiz(5);
        }
        final List<String> list = new ArrayList<String>(4);
        final List<String> list2 = new ArrayList<String>(4);
        final List<ImageItem> list3 = new ArrayList<ImageItem>(4);
        list.add(decodeUnderscores);
        list2.add(itemFromCategoriesAndTag.label);
        list3.add(itemFromCategoriesAndTag);
        final int originalCount = this.app.getTracker().getDatabase().originalCount(itemFromCategoriesAndTag.name);
        final ItemMatcher e = new ItemMatcher(itemFromCategoriesAndTag, originalCount, this.ignoredTokens, new StringBuilder());
        for (final ItemMatcher f : (List<ItemMatcher>) this.candidates) {
            final int[] distanceBuf = this.distanceBuf;
            final int[] indexBuf = this.indexBuf;
            final int[] flagBuf = this.flagBuf;
            // Base 100000 keeps every score positive for the sum-based targets below; the random 0
            // to 4 breaks ties.
            f.score = (float) (100000.0f + e.matchScore(f, distanceBuf, indexBuf, this.categoryWeights) + Math.random() * 4.0);
        }
        Collections.sort(this.candidates);
        float n7;
        float n5 = n7 = 0.0f;
        // Sums of ranks 1 to 3 and the last three bound the target total; higher difficulty moves
        // the target n8 from the low end towards n5.
        for (int k = 1; k < 4; ++k) {
            n5 += ((ItemMatcher) this.candidates.get(k)).score;
        }
        for (int l = this.candidates.size() - 1; l > this.candidates.size() - 4; --l) {
            n7 += ((ItemMatcher) this.candidates.get(l)).score;
        }
        float n8 = n7 - int1 / 100.0f * Math.abs(n5 - n7);
        final List<Integer> list4 = new ArrayList<Integer>(4);
        int n9 = -1;
        // Each distractor takes the unused candidate closest to the remaining total divided by
        // slots left, jittered for the first two; the correct item's name is excluded.
        for (int n10 = 3; n10 > 0; --n10) {
            float n11 = n8 / n10;
            if (n10 == 3) {
                final float min = Math.min(Math.abs(n8 - n5), Math.abs(n8 - n7));
                n11 = (float)(n11 + Math.random() * min - min / 2.0f);
            }
            else if (n10 == 2) {
                final float min2 = (float) Math.min(Math.abs(n8 - n5 * 0.6666667), Math.abs(n8 - n7 * 0.6666667));
                n11 = (float)(n11 + Math.random() * min2 - min2 / 2.0f);
            }
            float n12 = 100000.0f;
            for (int n13 = 0; n13 < this.candidates.size(); ++n13) {
                final float abs2 = Math.abs(((ItemMatcher) this.candidates.get(n13)).score - n11);
                if (abs2 < n12 && !list4.contains(n13) && !list.contains(((ItemMatcher) this.candidates.get(n13)).item.name)) {
                    n12 = abs2;
                    n9 = n13;
                }
            }
            n8 -= ((ItemMatcher) this.candidates.get(n9)).score;
            list4.add(n9);
            final ImageItem item = ((ItemMatcher) this.candidates.get(n9)).item;
            list.add(((ItemMatcher) this.candidates.get(n9)).item.name);
            list2.add(item.label);
            list3.add(item);
        }
        int max = 0;
        for (int n14 = 0; n14 < 4; ++n14) {
            max = Math.max(max, list2.get(n14).length());
        }
        // Shuffles up to 20 times until the first label is shorter than the longest, with the
        // allowed gap narrowing from 4 to 0.
        for (int n15 = 0; n15 < 20; ++n15) {
            Collections.shuffle(list2);
            final int length = list2.get(0).length();
            if (n15 < 4) {
                if (max - length > 4) {
                    break;
                }
                continue;
            }
            else if (n15 < 10) {
                if (max - length > 2) {
                    break;
                }
                continue;
            }
            else if (max - length > 0) {
                break;
            }
        }
        // Reorders names to match the shuffled labels; duplicate labels make several slots get the
        // same name.
        for (int n16 = 0; n16 < 4; ++n16) {
            final String item2 = list2.get(n16);
            for (int n17 = 0; n17 < 4; ++n17) {
                final ImageItem item3 = list3.get(n17);
                if (item3.label.equals(item2)) {
                    list.set(n16, item3.name);
                }
            }
        }
        final Question question = new Question(decodeUnderscores, list, this.currentImage);
        this.app.getTracker().getRecents().addItem(this.currentImage);
        if (this.callback.getQuestionCount() > 1) {
            this.app.getTracker().getRecents().addTag(decodeUnderscores);
            if (Math.random() < 0.7) {
                this.maybeRefresh();
            }
        }
        else {
            this.app.getTracker().getRecents().addTag(decodeUnderscores);
        }
        return question;
    }

    public final void requestStop() {
        this.stopRequested = true;
    }

    public final void requestFinish() {
        this.finishRequested = true;
    }

    @Override
    public final void run() {
        this.refreshPool(false);
        // Before requestFinish the thread only idles, polling every 70 ms, or 990 ms while paused.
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
        while (!this.stopRequested) {
            // Keeps at most three questions queued ahead.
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
                final Question question = this.buildQuestion();
                this.callback.addQuestion(question);
            }
        }
    }
}
