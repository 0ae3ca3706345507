package com.britetix.assist.util;

/**
 * Null-safe string checks.
 */
public final class Text
{
	private Text()
	{
	}

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	/**
	 * True for null, "" and strings of whitespace only.
	 */
	public static boolean isBlankOrNull(String text)
	{
		return text == null || text.trim().length() == 0;
	}
}
