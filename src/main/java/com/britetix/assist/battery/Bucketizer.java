/*
 * Turns graph samples into one Float per bucket: groups them into a string-keyed TreeMap, runs
 * that map in place through a fixed order of static passes, then reads it out.
 */
package com.britetix.assist.battery;

import java.util.List;
import java.util.TreeMap;

public class Bucketizer {

    public static Float[] toBucketValues(List<GraphSample> samples) {
		if ( samples == null || samples.size() == 0 ) {
			return new Float[] {};
		}
		TreeMap<String, List<GraphSample>> buckets = BucketGrouper.groupIntoBuckets(samples);
		BucketSupplementer.supplementMissingBuckets(buckets);
		BucketAggregator.aggregate(buckets);
		BucketNormalizer.normalize(buckets);
        BucketApproximator.approximateEmptyBucketsWithinGraph(buckets);
		BucketFilter.removePreGraphValues(buckets);
        return asFloats(buckets);
    }

    /**
     * Reads buckets in sorted key order, taking each one's first sample level, or null for a null,
     * empty or null-led bucket.
     */
    private static Float[] asFloats(TreeMap<String, List<GraphSample>> buckets) {
		Float[] result = new Float[buckets.size()];
		int i = 0;
		for ( String key : buckets.keySet() ) {
			List<GraphSample> bucket = buckets.get(key);
			if (bucket == null || bucket.isEmpty()) { 
				result[i] = null;
			} else {
				GraphSample sample = bucket.get(0);
				if ( sample == null ) {
					result[i] = null;
				} else {
					result[i] = sample.batteryLevel;
				}
			}
			i++;
		}
		return result;
	}

}
