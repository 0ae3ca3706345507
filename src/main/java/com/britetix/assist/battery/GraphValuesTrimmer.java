/*
 * Strips null points from a graph value list in place: trailing ones singly, leading ones only in
 * whole days.
 */
package com.britetix.assist.battery;

import java.util.Iterator;
import java.util.List;

public class GraphValuesTrimmer {
	
	public static void trimTrailingPoints(List<Float> values) {
		if ( values == null || values.size() == 0 ) {
			return;
		}
		// Walking back from the end keeps removals from shifting entries not yet visited.
		for ( int i = values.size() - 1; i >= 0; i-- ) {
			Float fval  = values.get(i);
			if ( fval == null ) {
				values.remove(i);
			} else {
				break;
			}
		}
	}
	
	
	/**
	 * With S slices per day and 2S+3 leading nulls, two days (2S points) are removed, 3 nulls stay
	 * and 2 is returned.
	 */
	public static int shaveOffLeadingEmptyDays(List<Float> graphPoints) {
		int daysToTrim = daysToTrim(graphPoints);
		for ( int i = 0; i < (daysToTrim * BatteryConstants.NUM_SLICES_PER_DAY); ++i ) {
			graphPoints.remove(0);
		}
		return daysToTrim;
	}

	private static int daysToTrim(List<Float> graphPoints) {
		Iterator<Float> iterator = graphPoints.iterator();
		int emptyPoints = 0;
		int emptyDays = 0;
		while ( iterator.hasNext() ) {
			Float fval = iterator.next();
			if ( fval == null ) {
				emptyPoints++;
				if ( emptyPoints % BatteryConstants.NUM_SLICES_PER_DAY == 0 ) {
					emptyDays++;
				}
			} else {
				break;
			}
		}
		return emptyDays;
	}
}
