/*
 * Orders image items by ascending priority and breaks ties with compareTo on their labels, so
 * sorting puts the lowest priority first.
 */
package com.jalmemex.namethatmilitaryhardware;

public final class RankedEntry implements Comparable {
  
  private int priority;
  ImageItem item;
  
  public RankedEntry(ImageItem item, int priority) {
    this.priority = priority;
    this.item = item;
  }
  
  @Override
  public final int compareTo(Object o) {
    final RankedEntry other = ((RankedEntry) o);
    int out = 0;
    if (this.priority < other.priority)
      out = -1;
    else if (this.priority > other.priority)
      out = 1;
    if (out==0) {
      out = this.item.label.compareTo(other.item.label);
    }
    return out;
  }  
  
}
