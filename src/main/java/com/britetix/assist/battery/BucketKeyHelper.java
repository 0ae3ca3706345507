package com.britetix.assist.battery;

import com.britetix.assist.diagnostics.Logg;

/**
 *
 * Manages bucket keys
 *
 * Bucket keys look like: day;hour (e.g. -10;18 for 10 days before the current, bucket 18:00)
 *
 */
public class BucketKeyHelper
{

	private final static String TAG = "BucketKeyHelper";
	private final static String KEY_SEP = ";";

	/**
	 * Creates bucket key
	 *
	 * Bucket keys look like: day;hour (e.g. -10;18 for 10 days before the current, bucket 18:00)
	 *
	 * @param day Day part
	 * @param hour Hour part
	 *
	 * @return Bucket key
	 */
	static String bucketKey (int day, int hour)
	{
		String hourString = mapBucketHour (hour);
		// Days are padded to two digits with the sign in front: -3 gives "-03", 12 gives "12", -10
		// gives "-10".
		String dayString = day < 0 ? "-" + String.format ("%02d", Math.abs (day)) : String.format ("%02d", day);
		return dayString + KEY_SEP + hourString;
	}

	/**
	 * Extracts day part from a key
	 *
	 * Bucket keys look like: day;hour (e.g. -10;18 for 10 days before the current, bucket 18:00)
	 *
	 * @param key Bucket key
	 * @return The day part of in key
	 */
	static String dayPart (String key)
	{
		// A key without ';' makes indexOf return -1, and substring then throws.
		return key.substring (0, key.indexOf (KEY_SEP));
	}

	/**
	 * Extracts hour part from a key
	 *
	 * Bucket keys look like: day;hour (e.g. -10;18 for 10 days before the current, bucket 18:00)
	 *
	 * @param key Bucket key
	 * @return The hour part of in key
	 */
	static String hourPart (String key)
	{
		return key.substring (key.indexOf (KEY_SEP) + KEY_SEP.length ());
	}

	/**
	 * Bucketing hours: 00:00, 06:00, 12:00, 18:00
	 *
	 * @param hour Hour
	 * @return Hour as bucket
	 */
	private static String mapBucketHour (int hour)
	{
		// Hours 21 through 23 and 0 through 2 share bucket 00. Any negative hour also lands here.
		if (hour >= 21 || hour < 3)
		{
			return "00";
		}
		if (hour >= 3 && hour < 9)
		{
			return "06";
		}
		if (hour >= 9 && hour < 15)
		{
			return "12";
		}
		if (hour >= 15 && hour < 21)
		{
			return "18";
		}

		Logg.w (TAG, "WARNING! Could not map hour to bucket hour.");
		return "00";
	}

}
