/*
 * Lookup tables between two- and three-letter ISO country and language codes, built once in the
 * constructor from a set of locales. By default the set is every locale the runtime reports. The
 * four lookup methods only read the tables and wrap each result in Maybe, which is empty when the
 * code is unknown.
 */
package com.britetix.assist.util;

import com.britetix.assist.util.collections.Iterate;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Bilateral mapping of country and language codes between ISO 2 and 3 letter variants.
 */
public final class LocaleMapper
{
	/**
	 * Keys and values come from the same locales, so each pair appears in both directions unless
	 * one side is missing.
	 */
	private final Map<String, String> iso2to3countries = new HashMap<>();
	private final Map<String, String> iso2to3languages = new HashMap<>();
	private final Map<String, String> iso3to2countries = new HashMap<>();
	private final Map<String, String> iso3to2languages = new HashMap<>();
	
	public LocaleMapper()
	{
		// Builds the tables from every locale the runtime reports.
		this(availableLocales());
	}
	
	public LocaleMapper(Iterable<Locale> knownLocales)
	{
		// Locales that share a code write the same key again, and HashMap.put keeps the last
		// value; en_US and en_GB both map 'en' to 'eng'.
		for (Locale locale : knownLocales)
		{
			String twoLetterCountry = locale.getCountry();
			String threeLetterCountry = tryGetISO3Country(locale);
			String twoLetterLanguage = locale.getLanguage();
			String threeLetterLanguage = tryGetISO3Language(locale);
				
			// Only the key is checked; a missing three-letter code is stored as a null value,
			// which the lookups turn into an empty Maybe.
			if (!Text.isEmpty(twoLetterCountry))
				iso2to3countries.put(twoLetterCountry, threeLetterCountry);
			
			if (!Text.isEmpty(twoLetterLanguage))
				iso2to3languages.put(twoLetterLanguage, threeLetterLanguage);	
			
			if (!Text.isEmpty(threeLetterCountry))
				iso3to2countries.put(threeLetterCountry, twoLetterCountry);
			
			if (!Text.isEmpty(threeLetterLanguage))
				iso3to2languages.put(threeLetterLanguage, twoLetterLanguage);
		}
	}
	
	public Maybe<String> threeLetterFromTwoLetterCountryCode(String twoLetterCountryCode)
	{
		// Both an unknown key and a stored null give an empty Maybe, since Maybe treats null as no
		// value.
		return new Maybe<>(iso2to3countries.get(twoLetterCountryCode));
	}
	
	public Maybe<String> twoLetterFromThreeLetterCountryCode(String threeLetterCountryCode)
	{
		return new Maybe<>(iso3to2countries.get(threeLetterCountryCode));
	}
	
	public Maybe<String> threeLetterFromTwoLetterLanguageCode(String twoLetterLanguageCode)
	{
		return new Maybe<>(iso2to3languages.get(twoLetterLanguageCode));
	}
	
	public Maybe<String> twoLetterFromThreeLetterLanguageCode(String threeLetterLanguageCode)
	{
		return new Maybe<>(iso3to2languages.get(threeLetterLanguageCode));
	}
			
	private static Iterable<Locale> availableLocales()
	{
		return Iterate.iterableFrom(Locale.getAvailableLocales());
	}
	
	/**
	 * Returns null instead of throwing when the locale has no three-letter equivalent.
	 */
	private static String tryGetISO3Country(Locale locale)
	{
		try
		{
			return locale.getISO3Country();
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
	
	private static String tryGetISO3Language(Locale locale)
	{
		try
		{
			return locale.getISO3Language();
		}
		catch (MissingResourceException e)
		{
			return null;
		}
	}
}
