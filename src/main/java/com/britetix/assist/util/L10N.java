/*
 * Parses locale strings such as 'en', 'en_US' or 'en_US_POSIX' by splitting on underscores; a
 * third token starting with '#', the script marker in Locale.toString, is dropped.
 */
package com.britetix.assist.util;

import java.util.Locale;

public final class L10N
{
    public static Locale localeFromString(String localeString)
    {
        String[] tokens = localeString.split("_", -1);

        if (tokens.length == 1)
        {
            return new Locale(tokens[0]);
        }

        if (tokens.length == 2 || tokens.length == 3 && tokens[2].startsWith("#"))
        {
            return new Locale(tokens[0], tokens[1]);
        }

        return new Locale(tokens[0], tokens[1], tokens[2]);
    }
}
