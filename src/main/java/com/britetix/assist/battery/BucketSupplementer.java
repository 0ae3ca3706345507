package com.britetix.assist.battery;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Inserts empty buckets for data track graph
 */
public class BucketSupplementer
{

	/**
	 * Inserts empty buckets for graph
	 *
	 * @param buckets Map of buckets where the new buckets needs to be inserted
	 */
	public static void supplementMissingBuckets (TreeMap<String, List<GraphSample>> buckets)
	{
		if (buckets == null || buckets.size () == 0)
		{
			return;
		}

		int firstMapDay = Integer.parseInt (BucketKeyHelper.dayPart (buckets.firstKey ()));
		// Days run from the earlier of the first key's day and 0 through the last key's day. First
		// day -2 and last day 1 give 4 days of 4 keys, 16 in all.
		int firstGraphDay = Math.min (firstMapDay, 0);
		int lastGraphDay = Integer.parseInt(BucketKeyHelper.dayPart(buckets.lastKey()));

		for (int day = firstGraphDay; day <= lastGraphDay; ++day)
		{
			// 00 and 06 are octal literals with the values 0 and 6. A literal such as 08 would not
			// compile.
			for (Integer hour: new Integer[] {00, 06, 12, 18})
			{
				String bucketKey = BucketKeyHelper.bucketKey (day, hour);
				List<GraphSample> bucket = buckets.get (bucketKey);
				if (bucket == null)
				{
					bucket = new ArrayList<> ();
					buckets.put (bucketKey, bucket);
				}
			}
		}
	}

}
