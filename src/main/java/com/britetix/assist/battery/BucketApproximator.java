package com.britetix.assist.battery;

import com.britetix.assist.util.ValuePair;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 *
 * Finds empty buckets within graph area and marks them with an approximated value
 *
 * There are two methods: one to fill in the buckets, and second one to mark a list
 * of values
 *
 */
public class BucketApproximator
{

	/**
	 * Searches for all empty buckets within graph area and marks them
	 * with an approximated value
	 *
	 * A bucket is in graph area if it's not a non-graph area bucket
	 *
	 * @param buckets A map of all buckets
	 */
	public static void approximateEmptyBucketsWithinGraph (TreeMap<String, List<GraphSample>> buckets)
	{
		if (buckets == null)
		{
			return;
		}

		// First, sort all values in buckets
		SortedMap<String, List<GraphSample>> sortedBuckets = new TreeMap<> (BucketKeyComparator.invoke ());
		sortedBuckets.putAll (buckets);

		for (String oneKey: sortedBuckets.keySet ())
		{
			List<GraphSample> bucket = sortedBuckets.get (oneKey);
			if (bucket.isEmpty ())
			{
				// Bucket is empty

				int day  = Integer.parseInt (BucketKeyHelper.dayPart (oneKey));
				int hour = Integer.parseInt (BucketKeyHelper.hourPart (oneKey));

				// Only gaps with a non-empty bucket on both sides get a value. Leading and
				// trailing empty buckets stay empty.
				Float prevNormalized = approximateBetweenBuckets (sortedBuckets, oneKey);
				if (prevNormalized != null)
				{
					// The approximated value is good, mark the bucket value with it
					bucket.add (new GraphSample (day, hour, 0, prevNormalized));
					buckets.put (oneKey, bucket);
				}
			}
		}
	}

	/**
	 * Searches for all empty buckets values and marks them with an approximated value
	 *
	 * A bucket is in graph area if it's not a non-graph area bucket
	 *
	 * @param normalizedValues A list of values (null values signify empty buckets)
	 */
	public static void approximateMissingValuesWithinGraph (List<Float> normalizedValues)
	{
		if (normalizedValues == null)
		{
			return;
		}

		int resultSize = normalizedValues.size ();
		for (int i = 0; i < resultSize; ++i)
		{
			boolean valueMustBeApproximated = normalizedValues.get (i) == null;
			if (valueMustBeApproximated)
			{
				// A value filled here counts as a known neighbour for later gaps. Linear
				// interpolation keeps the results on the same line: [0.9, null, null, 0.6] becomes
				// [0.9, 0.8, 0.7, 0.6].
				Float approximatedValue = approximateBetweenValues (normalizedValues, i);
				normalizedValues.set (i, approximatedValue);
			}
		}
	}

	/**
	 * Finds the first non-empty bucket before given key, and the first non-empty bucket
	 * after given key; finds the time difference (in buckets, not in minutes) between the
	 * buckets and the current key; then calculate the approximate value of the current
	 * bucket based on the time difference. The formula is:
	 *
	 * X_prev = previous non-empty bucket value
	 * X_next = next non-empty bucket value
	 * T_prev = time between previous non-empty bucket and current bucket
	 * T_next = time between next non-empty bucket and current bucket
	 *
	 * approximatedValueForCurBucket = X_prev + (X_next - X_prev) / (T_next + T_prev) * T_prev
	 *
	 * @param bucketMap Bucket map
	 * @param key Key for the bucket we try to approximate
	 *
	 * @return Approximated value if possible, null otherwise
	 */
	private static Float approximateBetweenBuckets (SortedMap<String, List<GraphSample>> bucketMap, String key)
	{
		ValuePair<Float, Integer> prevBucket = findPreviousGoodValue (bucketMap, key);
		if (prevBucket == null)
		{
			// Approximation is not possible
			return null;
		}
		ValuePair<Float, Integer> nextBucket = findNextGoodValue (bucketMap, key);
		if (nextBucket == null)
		{
			// Approximation is not possible
			return null;
		}

		// Approximation is possible
		float X_next = nextBucket.first ();
		int   T_next = nextBucket.second ();
		float X_prev = prevBucket.first ();
		int   T_prev = prevBucket.second ();
		// Linear interpolation clamped to 0..1. With X_prev 0.8, T_prev 1, X_next 0.5 and T_next 2
		// it gives 0.8 + 1 * (-0.3 / 3) = 0.7.
		return Math.min (1f, Math.max (0f, X_prev + (float)T_prev * ((X_next - X_prev) / (float)(T_next + T_prev))));
	}

	/**
	 * Finds the first non-null value before given index, and the first non-null value
	 * after given index; finds the time difference (in buckets, not in minutes) between the
	 * buckets and the current index; then calculate the approximate value of the current
	 * bucket based on the time difference. The formula is:
	 *
	 * X_prev = previous non-null value
	 * X_next = next non-null value
	 * T_prev = time between previous non-null value and current value
	 * T_next = Time between next non-null value and current value
	 *
	 * approximatedValueForCurBucket = X_prev + (X_next - X_prev) / (T_next + T_prev) * T_prev
	 *
	 * @param normalizedValues List of normalized values (null values signify empty buckets)
	 * @param i Index for the value we try to approximate
	 *
	 * @return Approximated value if possible, null otherwise
	 */
	private static Float approximateBetweenValues (List<Float> normalizedValues, int i)
	{
		ValuePair<Float, Integer> prevPair = findPreviousGoodValue (normalizedValues, i);
		if (prevPair == null)
		{
			// Approximation is not possible
			return null;
		}
		ValuePair<Float, Integer> nextPair = findNextGoodValue (normalizedValues, i);
		if (nextPair == null)
		{
			// Approximation is not possible
			return null;
		}

		// Approximation is possible
		float X_next = nextPair.first ();
		int   T_next = nextPair.second ();
		float X_prev = prevPair.first ();
		int   T_prev = prevPair.second ();
		return Math.min (1f, Math.max (0f, X_prev + (float)T_prev * ((X_next - X_prev) / (float)(T_next + T_prev))));
	}

	/**
	 * Returns the last non-empty bucket before given key, if there is one,
	 * with the time difference between the current bucket
	 *
	 * Note: bucketMap must be sorted!
	 *
	 * @param bucketMap Map of buckets
	 * @param key Key from which we try to find the previous bucket
	 * @return Pair of previous non-empty bucket + time difference, if there is one, null otherwise
	 */
	private static ValuePair<Float, Integer> findPreviousGoodValue (SortedMap<String, List<GraphSample>> bucketMap, String key)
	{
		if (key == null || key.isEmpty ())
		{
			return null;
		}

		// Distance counts map entries, not hours. It matches elapsed time only when every day/hour
		// slot exists in the map, as after supplementMissingBuckets.
		int timeDiffFromCurBucket = 1; // Minimum time difference between consecutive buckets

		SortedMap<String, List<GraphSample>> searchArea = bucketMap.headMap (key);
		boolean searchAreaIsEmpty = searchArea == null || searchArea.isEmpty ();
		while (!searchAreaIsEmpty)
		{
			String lastKeyInSearchArea = searchArea.lastKey ();
			List<GraphSample> lastBucketInSearchAreaCase1 = bucketMap.get (lastKeyInSearchArea);

			if (!lastBucketInSearchAreaCase1.isEmpty ())
			{
				// Got it!
				float previousKeyNormalizedValue = lastBucketInSearchAreaCase1.get (0).batteryLevel;
				return new ValuePair<> (previousKeyNormalizedValue, timeDiffFromCurBucket);
			}
			// headMap excludes its argument, so each pass steps one entry further back.
			searchArea = bucketMap.headMap (lastKeyInSearchArea);
			searchAreaIsEmpty = searchArea.isEmpty ();
			++timeDiffFromCurBucket;
		}

		// Not found
		return null;
	}

	/**
	 * Returns the last non-null value before given index, if there is one,
	 * with the time difference between the current index
	 *
	 * Note: normalizedValues must be sorted
	 *
	 * @param normalizedValues List of normalized values (null values signify empty buckets)
	 * @param i Index from which we try to find the previous value
	 * @return Pair of previous non-null value + time difference, if there is one, null otherwise
	 */
	private static ValuePair<Float, Integer> findPreviousGoodValue (List<Float> normalizedValues, int i)
	{
		// Distance is the index gap: with a value at j = 2 and i = 5, timeDiff is 3.
		Integer timeDiff = 1; // Minimum time difference between consecutive buckets

		// Find previous bucket
		if (i == 0)
		{
			// There is not previous bucket, approximation is impossible
			return null;
		}
		for (int j = i - 1; j >= 0; --j)
		{
			Float aValue = normalizedValues.get (j);
			if (aValue != null)
			{
				timeDiff = i - j;
				return new ValuePair<> (aValue, timeDiff);
			}
		}

		// Not found
		return null;
	}

	/**
	 * Returns first non-empty bucket after given key, if there is one,
	 * with the time difference between the current bucket
	 *
	 * Note: bucketMap must be sorted!
	 *
	 * @param bucketMap Map of buckets
	 * @param key Key from which we try to find the next bucket
	 * @return Pair of next non-empty bucket + time difference, if there is one, null otherwise
	 */
	private static ValuePair<Float, Integer> findNextGoodValue (SortedMap<String, List<GraphSample>> bucketMap, String key)
	{
		if (key == null || key.isEmpty ())
		{
			return null;
		}

		Integer timeDiffFromCurBucket = 0;
		// tailMap includes the key itself, which is why the counter starts at 0 and the first
		// entry is skipped.
		for (List<GraphSample> nextBucketCase1: bucketMap.tailMap (key).values ())
		{
			// Empty buckets still raise the counter, so they count toward the distance.
			if (timeDiffFromCurBucket == 0 || nextBucketCase1.isEmpty ())
			{
				// We've got '0' on the timeDiff only for the current bucket; skip it; skip also empty buckets
				++timeDiffFromCurBucket;
				continue;
			}

			// Got it!
			float nextKeyNormalizedValue = nextBucketCase1.get (0).batteryLevel;
			return new ValuePair<> (nextKeyNormalizedValue, timeDiffFromCurBucket);
		}

		// Not found
		return null;
	}

	/**
	 * Returns first non-empty bucket after given index, if there is one,
	 * with the time difference between the current index
	 *
	 * Note: normalizedValues must be sorted
	 *
	 * @param normalizedValues List of normalized values (null values signify empty buckets)
	 * @param i Index index from which we try to find the next value
	 * @return Pair of next non-null value + time difference, if there is one, null otherwise
	 */
	private static ValuePair<Float, Integer> findNextGoodValue (List<Float> normalizedValues, int i)
	{
		// For the last index the loop below does not run and null is returned.
		if (i == normalizedValues.size ())
		{
			return null;
		}

		// Find next non-empty bucket
		for (int j = i + 1, iMax = normalizedValues.size (); j < iMax; ++j)
		{
			Float aValue = normalizedValues.get (j);
			if (aValue != null)
			{
				Integer timeDiff = j - i;
				return new ValuePair<> (aValue, timeDiff);
			}
		}

		// Not found
		return null;
	}

}
