/*
 * Static helpers that read and write category lists in the shared PrefsStore, plus the current
 * game Mode. Lists are stored as comma-joined strings and parsed back into sorted sets; prefs must
 * be assigned before any method that reads it.
 */
package com.jalmemex.namethatmilitaryhardware;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class GameSettings {
	public static PrefsStore prefs;
	private static Mode mode;
	
	enum Mode {
		CHALLENGE,
		NONE,
		NORMAL,
	}
	
	static Mode getMode() {
		return mode;
	}
		
	/**
	 * Spaces around commas are removed, parts are trimmed and empty ones dropped, and the TreeSet
	 * sorts and de-duplicates: "b , a,, a" becomes "b,a,,a" and then {a, b}.
	 */
	public static Set parseCategories(String catsString) {
		Set resultSet = new TreeSet();
		String cats = catsString.trim();
		while(cats.contains(" , ")) cats = cats.replace(" , ", ",");
		cats = cats.replace(" ,", ",").replace(", ", ",");
		String[] parts = cats.split(",");
		for(int i=0; i<parts.length; i++) {
			String s = parts[i].trim();
			if(s.length() > 0) resultSet.add(s);
		}
		if(parts.length == 0 && cats.length() > 0) resultSet.add(cats);
		return resultSet;
	}
	
	static void setMode(Mode mode) {
		GameSettings.mode = mode;
	}

	public static void saveIncludes(Set cats) {
		String joined = joinSet(cats);
		prefs.edit().putString("includes", joined).commit();
	}
	
	public static Set getVisibleCategories() {
		String visibleCats = prefs.getString("userVisibleCats", "");
		return GameSettings.parseCategories(visibleCats);
	}
	
	public static void saveExcludes(Set cats) {
		String joined = joinSet(cats);
		prefs.edit().putString("excludes", joined).commit();
	}
	
	public static String joinSet(Set cats) {
		StringBuilder sb = new StringBuilder();
		for(Iterator i = cats.iterator(); i.hasNext(); ) {
			sb.append(((String)i.next()).trim());
			if(cats.size() - 1 > 0) sb.append(",");
		}
		return sb.toString();
	}
	
	/**
	 * "none" is removed and restored only when nothing else is left, so the result is never empty
	 * and "none" only appears alone.
	 */
	public static Set getIncludes() {
		String rawIncludeString = prefs.getString("includes", "");
		Set s = parseCategories(rawIncludeString);
		s.remove("none");
		if(s.size() == 0) s.add("none");
		return s;
	}
	
	/**
	 * Joins with ", " and shows "none" as "All": {none} gives "All", {a, b} gives "a, b".
	 */
	public static String formatCategories(Set cats) {
		int i=0;
		StringBuilder sb = new StringBuilder();
		for(Iterator it = cats.iterator(); it.hasNext(); ) {
			String cur = ((String)it.next()).trim();
			if(cur.equals("none")) cur = "All";
			sb.append(cur);
			if(i < cats.size() - 1) sb.append(", ");
			i++;
		}
		return sb.toString();
	}
	
	public static Set getExcludes() {
		String curExcl = prefs.getString("excludes", "");
		return GameSettings.parseCategories(curExcl);
	}

	/**
	 * Each line of subCats reads parent<--8child,child; a later line for the same parent replaces
	 * the earlier child set, since put stores a fresh HashSet.
	 */
	public static Map getSubCategories() {
		Map output = new TreeMap();
		String subcats = prefs.getString("subCats", "");
		if(subcats.length() > 1) {
			String[] catStrings = subcats.split("\n");
			for(String catString : catStrings) {
				String[] catSplit = catString.split("<--8");
				String[] childCats = catSplit[1].split(",");
				output.put(catSplit[0], new HashSet());
				for(String child : childCats) {
					((Set)(output.get(catSplit[0]))).add(child);
				}
			}
		}
		return output;
	}
}
