package com.galrerex.starterclock;

import java.util.Comparator;

/**
 * Start list order: by start time, then by number.
 */
public class StarterDataSort implements Comparator<StarterData> {

	@Override
	public int compare(StarterData a, StarterData b){
		int byStart = a.start.compareTo(b.start);
		return byStart != 0 ? byStart : Integer.compare(a.number, b.number);
	}
}
