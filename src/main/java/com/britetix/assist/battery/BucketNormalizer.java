package com.britetix.assist.battery;

import java.util.List;
import java.util.Map;

/**
 *
 * Makes sure that bucket values are normalized
 *
 * A normalized value should be in float format, where
 * 1.0 means 100%, 0.0 means 0%, anything in between
 * is calculated accordingly
 *
 */
public class BucketNormalizer
{

	/**
	 * Makes sure that bucket values are normalized
	 *
	 * A normalized value should be in float format, where
	 * 1.0 means 100%, 0.0 means 0%, anything in between
	 * is calculated accordingly
	 *
	 * @param buckets Map of buckets to normalize
	 */
	public static void normalize (Map<String, List<GraphSample>> buckets)
	{
		if (buckets == null)
		{
			return;
		}

		for (String oneKey: buckets.keySet ())
		{
			List<GraphSample> bucket = buckets.get (oneKey);
			if (bucket.size () == 0)
			{
				// Skip empty buckets
			}
			else
			{
				for (GraphSample entry: bucket)
				{
					// Day and hour come from the key, so each sample takes the bucket hour and
					// minute 0, whatever time it was logged at.
					int bucketDay  = Integer.parseInt (BucketKeyHelper.dayPart (oneKey));
					int bucketHour = Integer.parseInt (BucketKeyHelper.hourPart (oneKey));
					float normalized = normalize (entry.batteryLevel);
					bucket.remove (entry);
					bucket.add (new GraphSample (bucketDay, bucketHour, 0, normalized));
				}
			}
		}
	}

	/**
	 * Makes sure that the battery level value is normalized
	 *
	 * A normalized value should be in float format, where
	 * 1.0 means 100%, 0.0 means 0%
	 *
	 * 3%   -> (3f / 100) = 0.03
	 * 100% -> (100f / 100) = 1.0
	 *
	 * @param normalizedBatteryValue Input percent value (e.g. 3 for 3%)
	 * @return Normalized value (e.g. 0.03f for 3%)
	 */
	public static float normalize (float normalizedBatteryValue)
	{
		// Divides by 100 only, with no clamping: 3 gives 0.03, and 150 would give 1.5.
		return normalizedBatteryValue / 100f;
	}

}
