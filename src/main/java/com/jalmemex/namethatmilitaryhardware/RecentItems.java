/*
 * Keeps a serializable history of recently seen names in six insertion-ordered sets, trimmed
 * oldest-first. addItem feeds items, queries and suggestions. addTag feeds tags, rankings and
 * picks, and now and then spawns a thread that recomputes the item cap and saves through
 * AppHelper.writeSerialized. setApp must be called after creation or deserialization, because app
 * is transient and both trimming and saving use it.
 */
package com.jalmemex.namethatmilitaryhardware;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

final class RecentItems implements Serializable {

  private Set items = new LinkedHashSet();
  private Set queries = new LinkedHashSet();
  private Set suggestions = new LinkedHashSet();
  private Set tags = new LinkedHashSet();
  private Set rankings = new LinkedHashSet();
  private Set picks = new LinkedHashSet();
  private transient MyApp app;
  /**
   * Caps the items set; it starts at 500 and is reset by trimRecents, while queries and
   * suggestions use fixed caps of 70 and 10.
   */
  private int maxItems = 500;
  private long lastTrimmed = 0;

  public RecentItems() {
  }
  
  private synchronized void trimRecents() {
    // Runs at most once a day and only past 50 items; lastTrimmed starting at 0 lets the first
    // eligible call run. Example: a database total of 1000 gives a cap of 700, applied at the next
    // addItem.
    if(items.size() > 50 && System.currentTimeMillis() - lastTrimmed > 1000l*24l*60l*60l) {
      maxItems = (int)(0.7f* app.getTracker().getDatabase().totalCount());
      lastTrimmed = System.currentTimeMillis();
    }
  }
  
  public final void setApp(MyApp app) {
    this.app = app;
  }
  
  public final boolean isUninitialized() {
    return items == null || queries == null || suggestions == null || tags == null || rankings == null || picks == null;
  }
  
  final synchronized boolean containsItem(String item) {
    return items.contains(item);
  }

  final synchronized void clearAll() {
    items.clear();
    queries.clear();
    suggestions.clear();
    tags.clear();
    rankings.clear();
    picks.clear();
  }

  final synchronized boolean containsQuery(String query) {
    return queries.contains(query);
  }
  
  public final synchronized void save() {
    AppHelper.writeSerialized(app.getApplicationContext(), this, "recents");
  }
  
  final synchronized boolean containsSuggestion(String suggestion) {
    return suggestions.contains(suggestion);
  }
  
  final synchronized boolean containsTag(String tag) {
    return tags.contains(tag);
  }
  
  final synchronized boolean containsRanking(String rankingStr) {
    return rankings.contains(rankingStr);
  }
  
  final synchronized boolean containsPick(String pickName) {
    return picks.contains(pickName);
  }
  
  final synchronized void addItem(String itemName) {
    items.add(itemName);
    queries.add(itemName);
    suggestions.add(itemName);
    // Re-adding a name already present keeps its old position, so it can still be evicted as the
    // oldest.
    while (items.size() > maxItems) {
      items.remove(items.iterator().next());
    }
    while (queries.size() > 70)
      queries.remove(queries.iterator().next());
    while (suggestions.size() > 10)
      suggestions.remove(suggestions.iterator().next());
  }
  
  final synchronized void addTag(String tag) {
    tags.add(tag);
    rankings.add(tag);
    picks.add(tag);
    while (tags.size() > 30)
      tags.remove(tags.iterator().next());
    while (rankings.size() > 9)
      rankings.remove(rankings.iterator().next());
    while (picks.size() > 3)
      picks.remove(picks.iterator().next());
    // About 1.5% of calls trim and save; both methods are synchronized, so the thread waits on
    // other calls to this object.
    if (Math.random() < 0.015) 
      new Thread(new Runnable() {
        public final void run() {
          trimRecents();
          save();
        }
      }).start();
  }
  

}
