/*
 * Tells whether a millisecond timestamp is strictly more than ageInMillis old.
 */
package com.britetix.assist.ui.util;

public final class TimeUtil {

    public static boolean timestampOlderThan(long ageInMillis, long timestamp) {
        return (System.currentTimeMillis() - timestamp) > ageInMillis;
    }
}
