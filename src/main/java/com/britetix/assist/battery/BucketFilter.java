package com.britetix.assist.battery;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 *
 * Filters out redundant buckets for data track graph
 *
 */
public class BucketFilter
{

	/**
	 * Removes buckets outside the graph
	 *
	 * @param buckets Map of buckets to filter
	 */
	public static void removePreGraphValues (TreeMap<String, List<GraphSample>> buckets)
	{
		if (buckets == null || buckets.isEmpty ())
		{
			return;
		}

		List<String> keysToRemove = new ArrayList<> ();

		for (String oneKey: buckets.keySet ())
		{
			int bucketDay  = Integer.parseInt (BucketKeyHelper.dayPart (oneKey));

			// Only negative days are removed; day 0 and later stay. Keys are collected first
			// because removing from the map while iterating keySet would throw
			// ConcurrentModificationException.
			boolean removeBucketCase5 = bucketDay < 0;
			if (removeBucketCase5)
			{
				keysToRemove.add (oneKey);
			}
		}

		for (String oneKey: keysToRemove)
		{
			buckets.remove (oneKey);
		}
	}

}
