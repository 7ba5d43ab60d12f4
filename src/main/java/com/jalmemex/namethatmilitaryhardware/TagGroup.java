/*
 * Holds a named set of tags kept sorted and free of duplicates; groups with more tags sort first,
 * so five tags come before three.
 */
package com.jalmemex.namethatmilitaryhardware;

import java.util.Set;
import java.util.TreeSet;

final class TagGroup implements Comparable {

  String name;
  Set tags = new TreeSet();

  public TagGroup() {
  }

  public final int compareTo(Object another) {
    TagGroup other = (TagGroup)another;
    return -Integer.valueOf(tags.size()).compareTo(Integer.valueOf(other.tags.size()));
  }

}
