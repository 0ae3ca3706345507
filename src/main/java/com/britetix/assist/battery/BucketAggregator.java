package com.britetix.assist.battery;

import java.util.List;
import java.util.Map;

/**
 *
 * Makes sure that a bucket is amortized into a single value
 *
 */
public class BucketAggregator
{

	/**
	 * Makes sure that a bucket is amortized into a single value
	 *
	 * Each bucket contains 1 sample at the most after calling
	 *
	 * @param buckets Map of buckets
	 */
	public static void aggregate (Map<String, List<GraphSample>> buckets)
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
				// Average of all levels in the bucket, e.g. 80 and 90 give 85. The list is
				// refilled in place with one sample at the key's day and bucket hour, minute 0.
				// Empty buckets stay empty.
				int day  = Integer.parseInt (BucketKeyHelper.dayPart (oneKey));
				int hour = Integer.parseInt (BucketKeyHelper.hourPart (oneKey));

				float sum = 0f;
				for (GraphSample oneSample: bucket)
				{
					sum += oneSample.batteryLevel;
				}
				float normalized = sum / (float)bucket.size ();

				bucket.clear ();
				bucket.add (new GraphSample (day, hour, 0, normalized));
			}
		}
	}

}
