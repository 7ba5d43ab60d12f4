/*
 * Holds an item list and a name-to-item map, splits the items into included and excluded lists by
 * category, and looks items up by name. Every method locks the catalog, and the list and map are
 * kept as the references passed in.
 */
package com.jalmemex.namethatmilitaryhardware;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ImageCatalog {
	// items keyed by name for wiki lookups
	public ImageCatalog(List presortedItems, Map itemsByName) {
		this.items = presortedItems;
		this.itemsByName = itemsByName;
	}
	
	private List items;
	private Map itemsByName;
	
	/**
	 * An item goes to the first list when it has any include category and no exclude category,
	 * otherwise to the second; both keep the order of items. Example: {tank, ww2} with includes
	 * {tank} and excludes {ww2} is excluded; an empty includes set excludes everything.
	 */
	public final synchronized Pair partition(Set includes, Set excludes) {
		List includeResult = new ArrayList();
		List excludeResult = new ArrayList();
outer:	for(Iterator j = items.iterator(); j.hasNext(); ) {
			ImageItem item = (ImageItem) j.next();
			for(Iterator i = includes.iterator(); i.hasNext(); ) {
				String currentInclude = (String) i.next();
				if(item.categories.contains(currentInclude)) {
					for(Iterator e = excludes.iterator(); e.hasNext(); ) {
						String currentExclude = (String) e.next();
						if(item.categories.contains(currentExclude)) {
							excludeResult.add(item);
							continue outer;
						}
					}
					// if we reach here, we both (1) include an included category
					// and (2) do not exclude any excluded cats
					includeResult.add(item);
					continue outer;
				}
			}
			// this happens if we don't contain any "includes" elements
			excludeResult.add(item);
		}
		return new Pair(includeResult, excludeResult);
	}
	
	/**
	 * Returns null for an unknown name.
	 */
	public final synchronized ImageItem get(String name) {
		ImageItem i;
		if(itemsByName.containsKey(name)) i = (ImageItem) itemsByName.get(name);
		else i = null;
		return i;
	}

	public final synchronized String getWikiUrl(String name, String urlPrefix) {
		String wikiUrl;
		if(itemsByName.containsKey(name)) {
			wikiUrl = ((ImageItem)(itemsByName.get(name))).wikiUrl(urlPrefix);
		} else wikiUrl = null;
		return wikiUrl;
	}
}
