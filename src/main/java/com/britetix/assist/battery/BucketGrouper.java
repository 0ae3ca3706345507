package com.britetix.assist.battery;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 *
 * Sorts battery samples into proper time-sensitive buckets
 *
 */
public class BucketGrouper
{

	/**
	 * Sorts battery samples into proper time-sensitive buckets
	 *
	 * Buckets by hour of day:
	 *             day X @ 3:00 - 9:00 is bucket 06 of day X
	 *             day X @ 9:00 - 15:00 is bucket 12 of day X
	 *             day X @ 15:00 - 21:00 is bucket 18 of day X
	 *             day X @ 21:00 - 3:00 is bucket 00 of day X + 1
	 *
	 * The bucket day starts at the day of the first sample. For every sample:
	 * 1. If the sample is on the bucket day and at or after 21:00, the bucket day moves on by one
	 * 2. If the sample is on a later day, the bucket day moves on to the sample's day (to the day
	 *    after it if the sample is at or after 21:00)
	 * 3. If the sample is on an earlier day, it is kept only if it is at or after 21:00,
	 *    otherwise it is skipped
	 *
	 * @param samples Battery samples to be organised
	 *
	 * @return Organised battery samples
	 */
	public static TreeMap<String, List<GraphSample>> groupIntoBuckets (List<GraphSample> samples)
	{
		TreeMap<String, List<GraphSample>> buckets = new TreeMap<> (BucketKeyComparator.invoke ());

		if (samples == null || samples.size () == 0)
		{
			return buckets;
		}

		// The bucket day starts at the first sample's day, so samples are expected in time order.
		int dayOfBucket = samples.get (0).day;
		int numSamples = samples.size ();
		for (int i = 0; i < numSamples; ++i)
		{
			GraphSample sample = samples.get (i);

			if (sample.day == dayOfBucket)
			{
				// Same day: from 21:00 on the sample belongs to the next day's 00 bucket
				boolean keepSample = sample.hour < 21;
				if (!keepSample)
				{
					// After this step, later samples from the same original day count as
					// earlier-day samples and are kept only from 21:00 on.
					++dayOfBucket;
				}
			}
			else if (sample.day > dayOfBucket)
			{
				// Later day: move on to the sample's day; from 21:00 on to the next day's 00 bucket
				dayOfBucket = sample.hour < 21 ? sample.day : sample.day + 1;
			}
			else if (sample.day < dayOfBucket)
			{
				boolean keepSample = sample.hour >= 21;
				if (!keepSample)
				{
					// Earlier day before 21:00: skip the sample
					continue;
				}
			}

			// The hour is mapped to its bucket here. A day 2 sample at 21:30, with the bucket day
			// moved to 3, gets key "03;00".
			String bucketKey = BucketKeyHelper.bucketKey (dayOfBucket, sample.hour);
			List<GraphSample> bucket = buckets.get (bucketKey);
			if (bucket == null)
			{
				bucket = new ArrayList<> ();
				buckets.put (bucketKey, bucket);
			}
			bucket.add (sample);
		}

		return buckets;
	}

}
