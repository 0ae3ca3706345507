package com.lanvobex.jabraassist;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Tracks which of the app's activities is in front and whether any of them is showing.
 * ActivityBase reports its resumes and stops here; FirmwareUpdateActivity also reports its own.
 */
public final class ActivityWatcher {

    /**
     * Held weakly, so a finished activity is not kept alive by this class.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);

    /**
     * Activities started and not yet stopped. The app counts as visible while this is above 0.
     */
    private static int startedActivities = 0;

    private static boolean fwuActivityVisible = false;

    private ActivityWatcher() {
    }

    public static synchronized void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /**
     * The activity that was resumed last, or null when it is gone.
     */
    public static synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static synchronized void setActivityStarted() {
        startedActivities++;
    }

    public static synchronized void setActivityEnded() {
        startedActivities--;
    }

    public static synchronized boolean isApplicationVisible() {
        return startedActivities > 0;
    }

    public static synchronized void fwuActivityResumed() {
        fwuActivityVisible = true;
    }

    public static synchronized void fwuActivityStopped() {
        fwuActivityVisible = false;
    }

    public static synchronized boolean isFWUActivityVisible() {
        return fwuActivityVisible;
    }
}
