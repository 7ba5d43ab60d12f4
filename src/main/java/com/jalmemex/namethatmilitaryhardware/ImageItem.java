/*
 * Image entry whose ordering, equality and hash all depend on name, key and categories. compareTo
 * builds sorted category strings only when name and key tie but the categories differ.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ImageItem implements Comparable {
	public ImageItem(String name, String label, String key, String wikiPage, HashSet categories) {
		this.name = name;
		this.label = label;
		this.key = key;
		this.wikiPage = wikiPage;
		this.categories = categories;
	}

	// sorted concatenation of the categories, each ended by a comma, which no category name holds
	private String categoryKey() {
		Log.e("wtf", "uitem expensive");
		int total = 0;
		List l = new ArrayList(categories.size());
		for(Iterator i = this.categories.iterator(); i.hasNext(); ) {
			String nextStr = (String) i.next();
			l.add(nextStr);
			total += nextStr.length();
		}
		// Sorting makes the result independent of HashSet order: {b, a} gives "a,b,".
		Collections.sort(l);
		StringBuilder sb = new StringBuilder(total);
		for(Iterator i = l.iterator(); i.hasNext(); ) {
			sb.append((String)i.next()).append(',');
		}
		return sb.toString();
	}
	
	String name;
	String label;
	String key;
	private String wikiPage;
	HashSet categories;
	int index = -1;
	
	public final String wikiUrl(String urlPrefix) {
		if(!wikiPage.contains("http") && !wikiPage.equals("none")) {
			return "http://" + urlPrefix + ".wikipedia.org/wiki/" + wikiPage;
		} else return wikiPage;
	}

	/**
	 * Orders by name, then key with a null key first, then category strings; it returns 0 only
	 * when name, key and categories all match, the same cases equals accepts.
	 */
	@Override public final int compareTo(Object o) {
		ImageItem i = (ImageItem) o;
		int result = name.compareTo(i.name);
		if(result == 0) {
			if(this.key != null && i.key != null) result = key.compareTo(i.key);
			else if(this.key == null && i.key == null);
			else if(this.key == null) result = -1;
			else result = 1;
		}
		if(result == 0 && !i.categories.equals(categories)) {
			Log.w("wtf", "expensive!!!!!!!!!!!!!!");
			result = categoryKey().compareTo(i.categoryKey());
		}
		return result;
	}
	
	@Override public final boolean equals(Object o) {
		if(!(o instanceof ImageItem)) return false;
		ImageItem that = (ImageItem) o;
		// A name mismatch falls to the final false. When both keys are null, the categories decide,
		// as hashCode and compareTo read them.
		if(!that.name.equals(name));
		else if(that.key == null && this.key == null) return that.categories.equals(this.categories);
		else if(that.key == null || this.key == null) return false;
		else if(that.key.equals(this.key) && that.categories.equals(this.categories)) return true;
		return false;
	}
	
	/**
	 * Sums the hashes of name, each category and key, so category order does not matter and equal
	 * items get equal hashes.
	 */
	@Override public final int hashCode() {
		int hash = 0;
		hash = hash + name.hashCode();
		for(Iterator i = this.categories.iterator(); i.hasNext(); ) {
			hash = hash + ((String)(i.next())).hashCode();
		}
		hash = hash + (key == null ? 0 : key.hashCode());
		return hash;
	}
}
