package com.britetix.assist.battery;

import java.util.Comparator;

/**
 *
 * Compares buckets for sorting
 *
 */
public class BucketKeyComparator
{

	/**
	 * Compares buckets for sorting
	 *
	 * NOTE:
	 * The map keys look as follows, day;hour, where hour can be: 00, 06, 12, 18;
	 *
	 * @return The matching comparator
	 */
	public static Comparator<String> invoke ()
	{
		// Days and hours are compared as numbers. Plain string order would put "-02;06" before
		// "-10;18". Every key must contain ';' with integers on both sides, or parsing throws.
		return new Comparator<String> ()
		{
			@Override
			public int compare (String mapKey1, String mapKey2)
			{
				int day1  = Integer.parseInt (BucketKeyHelper.dayPart (mapKey1));
				int hour1 = Integer.parseInt (BucketKeyHelper.hourPart (mapKey1));
				int day2  = Integer.parseInt (BucketKeyHelper.dayPart (mapKey2));
				int hour2 = Integer.parseInt (BucketKeyHelper.hourPart (mapKey2));

				if (day1 == day2)
				{
					if (hour1 == hour2)
					{
						return 0;
					}
					return hour1 < hour2 ? -1 : 1;
				}

				return day1 < day2 ? -1 : 1;
			}
		};
	}

}
