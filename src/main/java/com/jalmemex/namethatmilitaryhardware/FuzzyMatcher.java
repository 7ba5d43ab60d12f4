/*
 * Scores how closely a typed string matches a fixed phrase; lower scores mean closer matches. The
 * constructor normalizes the phrase into words and builds a Term for each, precomputing variants
 * with adjacent and one-apart characters swapped. score normalizes the input, then for every term
 * adds its cheapest cost against any input word. That cost mixes edit distance from
 * AppHelper.levenshteinDistance with prefix penalties and swap surcharges.
 */
package com.jalmemex.namethatmilitaryhardware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class FuzzyMatcher { 
  
  /**
   * Holds the Term objects in phrase order; scratchA and scratchB are handed to every distance
   * call.
   */
  List tokens = new ArrayList(4);
  int[] scratchA = new int[50];
  int[] scratchB = new int[50];
  int[] scratchC = new int[50];
  
  public FuzzyMatcher(String s) {
    s = s.toLowerCase(Locale.US);
    // Repeats until no double space remains, e.g. four spaces become two, then one.
    while (s.contains("  ")) {
      s = s.trim();
      s = s.replace("  ", " ");
    }
    s = s.trim();
    // Hyphens are deleted here rather than turned into spaces, joining "f-16" into the single word
    // "f16".
    s = s.replace("-", "");
    String[] ws = s.split(" ");
    // Words over 12 characters are cut to their first 11, while a 12-character word is kept whole.
    for (int n=0; n< ws.length; n++)
      if (ws[n].length()>12)
        ws[n] = ws[n].substring(0,11);
    for (String s1: ws) {
      Term term = new Term(s1);
      tokens.add(term);
    }
  }
  
  final class Term {
    String text;
    List oneSwaps, twoSwaps;
    public Term(String string) {
      text = string;
      oneSwaps = transposeVariants(text, 1);
      twoSwaps = transposeVariants(text, 2);
    }
    /**
     * Builds every variant of s with the characters l apart swapped, restoring sb after each one.
     * For example, "abc" with l=1 gives "bac" and "acb", and with l=2 gives "cba"; a string no
     * longer than l yields an empty list.
     */
    private static List transposeVariants(String s, int l) {
      List out = new ArrayList();
      StringBuilder sb = new StringBuilder(s.length());
      sb.append(s);
      for (int n=0; n<sb.length()-l; n++) {
        char c = sb.charAt(n);
        sb.setCharAt(n, sb.charAt(n+l));
        sb.setCharAt(n+l, c);
        out.add(sb.toString());
        c = sb.charAt(n);
        sb.setCharAt(n, sb.charAt(n+l));
        sb.setCharAt(n+l, c);
      }
      return out;
    }
    
  }

  /**
   * Mismatches at positions 0 to 3 cost 60, 40, 30 and 20, checked only where both strings reach
   * that position. a is then credited 25 per character of b when it starts with b; e.g. a "tank",
   * b "tan" gives 0 - 75 = -75.
   */
  private static int prefixPenalty(String a, String b) {
    int la = a.length(), lb = b.length();
    int p = 0;
    if ((la>0 && lb>0) && a.charAt(0) != b.charAt(0)) p+=60;
    if ((la>=2 && lb>=2) && a.charAt(1) != b.charAt(1)) p+=40;
    if ((la>=3 && lb>=3) && a.charAt(2) != b.charAt(2)) p+=30;
    if ((la>=4 && lb>=4) && a.charAt(3) != b.charAt(3)) p+=20;
    if (a.startsWith(b) )
      p-=b.length()*25;
    return p;
  }

  /**
   * sb is the caller's buffer, cleared and reused to hold the normalized input.
   */
  public final int score(String input, StringBuilder sb) {
    sb.delete(0, sb.length());
    char lastAdded='\0';
    // Lowercases, drops apostrophes and turns hyphens and tabs into spaces. A single space is kept
    // between words only when some later character is not a space, apostrophe, hyphen or tab, so
    // leading and trailing separators vanish.
    for (int n=0; n<input.length(); n++) {
      char c = input.charAt(n);
      if (c=='-' || c=='\t')
        c=' ';
      if (c==' ') {
        if (lastAdded!=' ') {
          if (lastAdded!=0) {
            if (n!=input.length()-1) {
              boolean allWhite = true;
              for (int m=n+1; m<input.length(); m++) {
                char c1 = input.charAt(m);
                if (c1!=' ' && c1!='\'' && c1!='-' && c1!='\t') {
                  allWhite = false;
                  break;
                }
                else if (m==input.length()-1) {
                  break;
                }
              }
              if (!allWhite) {
                sb.append(' ');
                lastAdded = ' ';
              }
            }
          }
        }
      }
      else if (c!='\'') {
        sb.append(Character.toLowerCase(c));
        lastAdded = Character.toLowerCase(c);
      }
    }
    String[] cs = sb.toString().split(" ");
    int score = 0;
    for (Iterator it = tokens.iterator(); it.hasNext();) {
      Term term = (Term)it.next();
      // 10000 stands in for no match yet; each term takes its best cost over all input words.
      int bestForThisCurrentTerm=10000;
      for (int n=0; n<cs.length; n++) {
          String s = cs[n];
          int direct = AppHelper.levenshteinDistance(s, term.text, scratchA, scratchB)*100;
          // An input word that starts with the whole term gets 10 off per term character, on top
          // of prefixPenalty's own credit.
          if (s.startsWith(term.text)) {
            direct = direct - term.text.length()*10;
          }
          direct+=prefixPenalty(s, term.text);
          int oneSwap = 10000;
          for (Iterator it1 = term.oneSwaps.iterator(); it1.hasNext();) {
            String s1 = (String)it1.next();
            int t = AppHelper.levenshteinDistance(s, s1, scratchA, scratchB)*100;
            oneSwap = Math.min(oneSwap, t + prefixPenalty(s, s1));
          }
          int twoSwap = 10000;
          for (Iterator it1 = term.twoSwaps.iterator(); it1.hasNext();) {
            String s1 = (String)it1.next();
            int t = AppHelper.levenshteinDistance(s, s1, scratchA, scratchB)*100;
            twoSwap = Math.min(twoSwap, t + prefixPenalty(s, s1)); 
          }
          // Chooses among direct, one-swap plus 40 and two-swap plus 70, and favours direct on a
          // tie with one-swap. Example: direct 150, oneSwap 100, twoSwap 200; 150 exceeds 140 so
          // direct loses, and 140 <= 270 picks 140.
          if (direct<=oneSwap+40 && direct<twoSwap+70) {
            bestForThisCurrentTerm = Math.min(bestForThisCurrentTerm, direct);
          }
          else if (oneSwap+40<=twoSwap+70)
            bestForThisCurrentTerm = Math.min(bestForThisCurrentTerm, oneSwap+40);
          else 
            bestForThisCurrentTerm = Math.min(bestForThisCurrentTerm, twoSwap+70);
      }
      // One input word may serve as the best match for several terms; the total sums each term's
      // best cost.
      score+=bestForThisCurrentTerm;
    }

    return score;
  }


}
