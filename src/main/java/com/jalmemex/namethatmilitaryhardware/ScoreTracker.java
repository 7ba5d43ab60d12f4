package com.jalmemex.namethatmilitaryhardware;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects answer times and a count of correct answers. computeScore combines them with
 * difficulty, the caller-set scale and baseline, and the trimmed average time.
 */
public final class ScoreTracker implements Serializable {
	
	private int count = 0;
	private List values = new ArrayList();
	private float scale;
	private float baseline;
	
	/**
	 * Combines the hit percentage and a value-count term, boosted by difficulty percent times 1.6.
	 * It is then scaled by (scale/baseline)^scaleExponent and divided by the trimmed average time
	 * raised to timeExponent.
	 */
	public float computeScore(float hitWeight, float countWeight, float scaleExponent, float timeExponent, int difficulty) {
		float avgTime = getTrimmedAverage();
		
		int n = this.values.size();
		
		// n is raised halfway toward the next multiple of ten. With 13 values, n becomes 13 + 7/2
		// = 16, so 12 correct gives hitPercent 75.
		if (n % 10 != 0) {
			n += (10 - n % 10) / 2;
		}
		
		float hitPercent = 100 * (((float)(count))) / n;
		
		int countTerm = (int)((values.size()) * (0.0001 + hitPercent / 100f));
		
		float score = hitWeight * hitPercent + countWeight * countTerm;
		
		score *= (1 + difficulty / 100f * 1.6f);
		
		score *= Math.pow(scale / (baseline + 0.0001f), scaleExponent);
		
		score = (float)(score / Math.pow(avgTime, timeExponent));
		
		return score;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setScale(float scale) {
		this.scale = scale;
	}
	
	public void addValue(int time) {
		values.add(Integer.valueOf(time));
	}
	
	public void recordHit(boolean correct) {
		if (correct) {
			count++;
		}
	}
	
	public int getValueCount() {
		return values.size();
	}
	
	public void setBaseline(float baseline) {
		this.baseline = baseline;
	}
	
	/**
	 * Sorts values descending in place and skips the first (int)(size × 0.1) entries, which are
	 * the largest. The rest are summed, and the sum is divided by 1000 and by the full count.
	 */
	public float getTrimmedAverage() {
		Collections.sort(values);
		Collections.reverse(values);
		float total = 0;
		for (int i = (int)(values.size() * 0.1f); i < values.size(); i++) {
			total += ((Integer)(values.get(i))).intValue();
		}
		
		float avg = total / 1000f / values.size();
		
		return avg;
	}
}
