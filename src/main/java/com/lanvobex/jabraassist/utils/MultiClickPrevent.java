/*
 * A global debounce: clickTest accepts a click only when more than 500 ms of elapsedRealtime have
 * passed since the last accepted click.
 */
package com.lanvobex.jabraassist.utils;

import android.os.SystemClock;

public class MultiClickPrevent {

    private static long sTime = 0;
    public static final long CLICK_TIMEOUT = 500;

    public static boolean clickTest() {
        long now = SystemClock.elapsedRealtime();
        if (sTime + CLICK_TIMEOUT < now){
            sTime = now;
            return true;
        }
        return false;
    }

}
