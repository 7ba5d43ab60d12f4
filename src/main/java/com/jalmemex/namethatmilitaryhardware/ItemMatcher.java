/*
 * Measures how alike two items are from their categories and names; lower matchScore results mean
 * more shared weighted categories and wording. The constructor reduces the item name to lowercase
 * words. Hyphens and tabs separate words, apostrophes are removed and stop words are dropped. The
 * StringBuilder and the two int arrays are caller-supplied scratch space that is overwritten on
 * each use. compareTo orders by the score field, which this class never assigns.
 */
package com.jalmemex.namethatmilitaryhardware;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ItemMatcher implements Comparable {
	
	ImageItem item;
	float score;
	List words;
	int level;
	
	public ItemMatcher(ImageItem item, int level, Set stopWords, StringBuilder workspace) {
		this.item = item;
		this.level = level;

		String s = item.name.toLowerCase();
		workspace.delete(0, workspace.length());

		// Runs of spaces collapse and a leading space is skipped. A space is kept only if some
		// later character is not a space, apostrophe, hyphen or tab, so "t-72 " becomes "t 72".
		char lastChar = '\0';
		
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '-') {
				ch= ' ';
			}
			if (ch == '\t') {
				ch= ' ';
			}
			if (ch == ' ') {
				if (lastChar == ' ') {
					continue;
				}
				if (lastChar != '\0' && i != s.length()-1) {
					boolean containsText = true;
					for (int j = i + 1; j < s.length(); j++) {
						char k = s.charAt(j);
						if (k == ' ' || k == '\'' || k == '-' || k == '\t') {

							if (j == s.length()-1) {
								containsText = false;
							}
						}
						else {
							containsText = true;
							break; // at least one character that proves containsText
						}
					}
					if (containsText) {
						workspace.append(' ');
						lastChar = ' ';
					}
				}
			}
			else if (ch == '\'') {
				// apostrophes are dropped.
			}
			else {
				workspace.append(Character.toLowerCase(ch));
				lastChar = Character.toLowerCase(ch);
			}
		}
		
		s = workspace.toString();
		
		int spaces = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == ' ') {
				spaces++;
			}
		}
		
		// The text has no leading, doubled or trailing spaces, so splitting on single spaces
		// yields no empty words, and an empty name yields no words at all.
		words = new ArrayList(1 + spaces);
		int index = 0;
		String word;
		while (index < s.length()) {
			int nextIndex = s.indexOf(" ", index);
			if (nextIndex < 0) {
				nextIndex = s.length();
			}
			word = s.substring(index, nextIndex);
			index = nextIndex + 1;
			
			if (!stopWords.contains(word)) {
				words.add(word);
			}
		}
	}
	
	/**
	 * Result = 50 × (weight of the other's categories this item lacks / all the other's weighted
	 * categories) − 200 × (shared weight / this item's weight) − 3 × analogy + (other.level −
	 * 1)^1.2. Only categories in categoryWeights count. The small constant added to each sum keeps
	 * the ratios defined, giving 1 when no weighted category applies.
	 */
	public float matchScore(ItemMatcher other, int[] v0, int[] v1, Map categoryWeights) {

		float sharedRareRelativeRatio = 0;
		float totalRareRatio = 0;

		for (Iterator it = item.categories.iterator(); it.hasNext();) {
			String cat = (String) it.next();
			if (other.item.categories.contains(cat)) {
				if (categoryWeights.keySet().contains(cat)) {
					sharedRareRelativeRatio += ((Float) categoryWeights.get(cat)).floatValue();
				}
			}
		}
		for (Iterator it = item.categories.iterator(); it.hasNext();) {
			String cat = (String) it.next();
			if (categoryWeights.keySet().contains(cat)) {
				totalRareRatio += ((Float) categoryWeights.get(cat)).floatValue();
			}
		}
		sharedRareRelativeRatio += 0.0009765625f;
		totalRareRatio += 0.0009765625f;

		float commonRelativeRatio =  0;
		float totalCommonRatio = 0;
		for (Iterator it = other.item.categories.iterator(); it.hasNext();) {
			String cat = (String) it.next();
			if (!item.categories.contains(cat)) {
				if (categoryWeights.keySet().contains(cat)) {
					commonRelativeRatio += ((Float) categoryWeights.get(cat)).floatValue();
				}
			}
		}
		for (Iterator it = other.item.categories.iterator(); it.hasNext();) {
			String cat = (String) it.next();
			if (categoryWeights.keySet().contains(cat)) {
				totalCommonRatio += ((Float) categoryWeights.get(cat)).floatValue();
			}
		}
		commonRelativeRatio += 0.0009765625f;
		totalCommonRatio += 0.0009765625f;

		// Walks the longer word list. An exact match adds sqrt(length), so "tank" adds 2.
		// Otherwise, the first word sharing its initial adds 0.5 − (d^0.4 − 1) for Levenshtein
		// distance d, which is 0.5 when d = 1. A word with no partner subtracts (longer length^0.4
		// − 1) for every word in y.
		List x = words.size() >= other.words.size() ? this.words : other.words;
		List y = words.size() >= other.words.size() ? other.words : this.words;
		float analogy = 0;
		analogy: 
		for (Iterator it = x.iterator(); it.hasNext();) {
			String myWord = (String) it.next();
			
			// Shuffling reorders one matcher's own words list in place. It also makes the
			// same-initial partner random, so the score can vary between calls.
			Collections.shuffle(y);
			
			if (myWord.length() <= 0) {
				continue analogy;
			}
			
			if (y.contains(myWord)) {
				analogy += Math.pow(myWord.length(), 0.5);
				continue analogy;
			}

			for (int i = 0; i < y.size(); i++) {
				String otherWord = (String) y.get(i);

				if (otherWord.length() <= 0) {
					continue;
				}
				
				if (otherWord.charAt(0) == myWord.charAt(0)) {
					
					int m = AppHelper.levenshteinDistance(myWord, otherWord, v0, v1);

					double yx = Math.pow(m, 0.4f);
					
					analogy = (float) (analogy + 0.5f - (yx - 1));
					continue analogy;
				}
			}
			
			for (Iterator it4 = y.iterator(); it4.hasNext();) {
				String otherWord = (String) it4.next();
				if (otherWord.length() <= 0) {
					continue;
				}
				
				double ylim = Math.pow(Math.max(myWord.length(), otherWord.length()), 0.4f);
				
				analogy -= (ylim - 1);
			}
		}
		
		float result = (float) ((10 * 5) * (commonRelativeRatio / totalCommonRatio) - 
		              (10 * 20) * (sharedRareRelativeRatio / totalRareRatio) - 
		              (10 * 0.300f) * analogy + 
		              Math.pow(other.level - 1, 1.2f));
		
		return result;
	}	
	
	/**
	 * Ascending by score, so a sort puts the lowest scores first.
	 */
	@Override
	public int compareTo(Object a) {
		ItemMatcher other = (ItemMatcher)(a);
		if (score > other.score) {
			return 1;
		}
		else if (score < other.score) {
			return -1;
		}
		else {
			return 0;
		}
	}
}
