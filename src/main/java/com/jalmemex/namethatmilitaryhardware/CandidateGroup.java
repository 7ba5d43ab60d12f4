package com.jalmemex.namethatmilitaryhardware;

import java.util.List;

/**
 * Holds the image names of one item together with the stats used to rank it.
 */
final class CandidateGroup implements Comparable {
	float weight;
	float bonus;
	float ratio;
	int distance;
	public List names;
	
	public CandidateGroup(float weight, float bonus, List names, int distance) {
		this.weight = weight;
		this.bonus = bonus;
		this.names = names;
		// The 1 + weight keeps the ratio finite when weight is 0.
		this.ratio = bonus / ( 1 + weight);
		this.distance = distance;
	}
	
	/**
	 * Takes a random name out of the internal list, or returns null.
	 * @return Either null or a random element from names.
	 */
	public String takeRandomName() {
		// Removes the returned name from the names list, so repeated calls never return the same
		// entry twice.
		if (names.size() == 0) {
			return null;
		}
		else {
			int removeIndex = (int)(Math.random() * names.size());
			String n = (String) names.get(removeIndex);
			names.remove(removeIndex);
			return n;
		}
	}
	
	@Override
	public int compareTo(Object a) {
		CandidateGroup other = (CandidateGroup)(a);
		if (distance < other.distance && weight == 0) {
			return -1;
		}
		
		if (other.distance < distance && other.weight == 0) {
			return 1;
		}
		
		if (weight == 0 && other.weight > 0) {
			return -1;
		}
		
		if (other.weight == 0 && weight > 0) {
			return 1;
		}
		
		if (distance < other.distance) {
			return -1;
		}
		else if (other.distance < distance) {
			return 1;
		}
		else {
			if (ratio > other.ratio) {
				return -1;
			}
			else if (ratio < other.ratio) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}
}
