/*
 * Edits graph value lists in place, replacing null entries with a given value or the last entry
 * with a normalized reading.
 */
package com.britetix.assist.battery;

import java.util.List;

public class GraphValuesExchanger {

	public static void exchangeNullValues(List<Float> values, Float value) {
		if (values == null) {
			return;
		}
		for (int i = 0, size = values.size(); i < size; i++) {
			Float f = values.get(i);
			if (f == null) {
				values.set(i, value);
			}
		}
	}

	public static void exchangeLastValue(List<Float> graphValues,
			GraphSample latestSample) {
		if (graphValues == null || graphValues.size() == 0) {
			return;
		}
		// latestSample must be non-null whenever the list is non-empty.
		graphValues.set(graphValues.size() - 1,
				BucketNormalizer.normalize(latestSample.batteryLevel));
	}

}
