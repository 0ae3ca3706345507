/*
 * Sleep helper that turns interruption into a return value: true after a full sleep, false if the
 * thread was interrupted, with the interruption logged instead of thrown.
 */
package com.britetix.assist.util;

import com.britetix.assist.diagnostics.Logg;

public final class Processing
{
    private static final String TAG = "Processing";
  
    
    public static boolean threadSleep(long timeMillis)
    {
        try
        {
            Thread.sleep(timeMillis);
            return true;
        }
        catch (InterruptedException e)
        {
            Logg.d(TAG, "Sleeping thread was interrupted.");
            return false;
        }
    }
}
