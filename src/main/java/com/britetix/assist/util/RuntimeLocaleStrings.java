package com.britetix.assist.util;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.Locale;

/**
 * Strings read in a locale other than the app's. The given ids are read once, in the constructor,
 * with the resources switched to that locale for the time of the reads; any other id is read
 * through the string getter in the app's current locale.
 */
public class RuntimeLocaleStrings
{
	private final Func1<String, Integer> stringGetter;
	private final SparseArray<String> strings = new SparseArray<String>();

	@SuppressWarnings("deprecation")
	public RuntimeLocaleStrings(Resources resources, Locale locale, Func1<String, Integer> stringGetter, int[] stringResourceIds)
	{
		this.stringGetter = stringGetter;

		final DisplayMetrics metrics = resources.getDisplayMetrics();
		final Configuration original = new Configuration(resources.getConfiguration());
		final Configuration localized = new Configuration(original);
		localized.setLocale(locale);

		resources.updateConfiguration(localized, metrics);
		try
		{
			for (int id : stringResourceIds)
				strings.put(id, stringGetter.invoke(id));
		}
		finally
		{
			// The app's own locale comes back even if a read fails.
			resources.updateConfiguration(original, metrics);
		}
	}

	public String getString(int id)
	{
		final String string = strings.get(id);
		return string != null ? string : stringGetter.invoke(id);
	}
}
