/*
 * Static helpers that turn app requests into Intents for BritetixServiceConnector and start that
 * service. Every send goes through startForegroundService, which drops the request unless the
 * "service_enabled" preference is on, so nothing reaches the service while it is switched off.
 * getOnceThrottled puts two filters in front of a numeric GET: a per-code 10 s block, and a shared
 * release time that delays the send on a background thread. disableService records when it ran and
 * turns the preference off, and checkIfAppAllowed turns it back on once 2 s have passed, so the
 * two share sServiceDisabled and that preference.
 */
package com.lanvobex.jabraassist.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.utils.Preferences;

/*
 * Class providing bridge between application and service
 * Given requests are filtered out
 */

public class BritetixServiceUtils {
    private static final String CLASS_NAME = "BritetixServiceUtils";

    /**
     * Maps a command code to the time in ms until which repeat getOnceThrottled calls for that
     * code are dropped; entries are only ever overwritten, never removed.
     */
    private static SparseArray<Long> mCommandFilter = new SparseArray<>();
    /**
     * How long, in ms, one getOnceThrottled send blocks further sends of the same code.
     */
    private static final long COMMAND_ONCE_TIMEOUT = 10000;
    /**
     * Step in ms by which the shared release time moves forward once it has already passed.
     */
    private static final long COMMAND_THROTTLE_TIMEOUT = 500;
    /**
     * Shared release time for getOnceThrottled sends, starting at class load time.
     */
    private static long globalThrottleTime = System.currentTimeMillis();

    /**
     * Minimum gap in ms after disableService before checkIfAppAllowed will switch the service back
     * on.
     */
    private static final long DISABLE_TIMEOUT = 2000;

    // Time when the service was last disabled, 0 if never
    private static long sServiceDisabled = 0;

    /**
     * Named GET with empty data; unlike get(int), the command name itself goes into "cmd".
     */
    public static void get(String param) {
        AppLog.msg(CLASS_NAME, "GET", param);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", param);
        intent.putExtra("type", "GET");
        intent.putExtra("data", "");

        startForegroundService(intent);
    }

    /**
     * Sends get(int) for a code at most once per 10 s, after a delay taken from the shared release
     * time. Example: with globalThrottleTime at 900 and the clock at 1000, the time moves to 1400
     * and the send runs 400 ms later; with globalThrottleTime at 100, 600 is still past, so it
     * becomes 1000 and the send runs at once.
     */
    static public void getOnceThrottled(final int get) {
        Long value = mCommandFilter.get(get);
        // A stored expiry still in the future means this code was sent under 10 s ago, so the call
        // ends here and nothing is sent.
        if (value != null && value > System.currentTimeMillis()) {
            AppLog.msg("NOT Sending to SERVICE: getOnceThrottled ", get);
            return;
        }

        // The block is stored before the delayed send runs, so repeats that arrive during the
        // delay are dropped as well.
        mCommandFilter.put(get, System.currentTimeMillis() + COMMAND_ONCE_TIMEOUT);

        // The release time moves only when it has already passed; if it is still ahead it is kept,
        // and this send waits for that same time.
        if (globalThrottleTime < System.currentTimeMillis()) {
            globalThrottleTime += COMMAND_THROTTLE_TIMEOUT;
            if (globalThrottleTime < System.currentTimeMillis()) {
                globalThrottleTime = System.currentTimeMillis();
            }
        }

        // Recalculate again, in case of multiple messages in queue
        final long timeout = globalThrottleTime - System.currentTimeMillis();

        // The wait happens on a new thread so the caller is not held up; an interrupt ends the
        // sleep early and the send still goes out.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (timeout > 0) {
                    try {
                        Thread.sleep(timeout);
                    } catch (InterruptedException ignored) {
                        //ignore
                    }
                }
                get(get);
            }
        });

        thread.start();
    }

    /**
     * Numeric GET: the fixed command "cmd_service_get", with the code as decimal text in "data"
     * and no "type" extra.
     */
    public static void get(int param) {
        AppLog.msg(CLASS_NAME, "GET", param);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", "cmd_service_get");
        intent.putExtra("data", "" + param);

        startForegroundService(intent);
    }


    /**
     * Numeric SET: the code goes as text in "data" and the value as the int extra "arg1".
     */
    public static void set(int param, int value) {
        AppLog.msg(CLASS_NAME, "SET", param);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", "cmd_service_set");
        intent.putExtra("data", "" + param);
        intent.putExtra("arg1", value);
        startForegroundService(intent);
    }

    public static void set(int param, Headset device) {
        AppLog.msg(CLASS_NAME, "SET", param);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        // The Headset object itself travels in the "headset" extra, so the service receives the
        // device along with the code.
        intent.putExtra("cmd", "cmd_service_set_via_headset");
        intent.putExtra("data", "" + param);
        intent.putExtra("headset", device);
        startForegroundService(intent);
    }

    public static void set(String param, String value) {
        AppLog.msg(CLASS_NAME, "SET", param, value);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", param);
        intent.putExtra("type", "SET");
        intent.putExtra("data", value);
        startForegroundService(intent);
    }

    /**
     * Same as set(String, String) with the int turned into decimal text, e.g. 5 becomes "5".
     */
    public static void set(String param, int value) {
        AppLog.msg(CLASS_NAME, "SET", param, value);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", param);
        intent.putExtra("type", "SET");
        intent.putExtra("data", String.valueOf(value));
        startForegroundService(intent);
    }

    /**
     * Named SET that carries no "data" extra at all.
     */
    public static void set(String param) {
        AppLog.msg(CLASS_NAME, "SET", param);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", param);
        intent.putExtra("type", "SET");
        startForegroundService(intent);
    }

    /**
     * ACTION with an empty command; action and device go both as int extras and joined as text,
     * e.g. 3 and 1 give "3 : 1".
     */
    public static void action(int action, int device) {
        AppLog.msg(CLASS_NAME, "ACTION", action + " : " + device);
        Intent intent = new Intent(AssistApp.instance().getApplicationContext(), BritetixServiceConnector.class);
        intent.putExtra("cmd", "");
        intent.putExtra("type", "ACTION");
        intent.putExtra("data", action + " : " + device);
        intent.putExtra("action", action);
        intent.putExtra("device", device);
        startForegroundService(intent);
    }

    /**
     * Checks if the Britetix service has been enabled in settings
     *
     * @return true if service could be used
     */
    public static boolean isBritetixServiceAvailable() {
        return Preferences.isEnabled("service_enabled");
    }

    /**
     * When we disable Britetix service we will also set an internal clock
     * to use it to identify how long service is turned off
     *
     * @param hostActivity activity used to stop the service
     */
    public static void disableService(Activity hostActivity) {
        // Stored first so that checkIfAppAllowed measures its 2 s from this call.
        sServiceDisabled = System.currentTimeMillis();
        // Turned off before the stop, so later sends through startForegroundService are dropped
        // instead of starting the service again.
        Preferences.setEnabled("service_enabled", false);
        hostActivity.stopService(new Intent(hostActivity, BritetixServiceConnector.class));

        // Resets the connection and lock flags to false together with the service.
        Preferences.setEnabled("device_connected", false);
        Preferences.setEnabled("device_locked", false);
        Preferences.setEnabled("device_force_unlock", false);
        Preferences.setEnabled("speakerphone_connected", false);
    }

    private static void startForegroundService(Intent intent) {
        // Returns silently when the service is off, which lets every sender in this class call it
        // without checking first.
        if (!isBritetixServiceAvailable()) {
            return;
        }

        // From Android O an app in the background must use startForegroundService; older versions
        // only offer startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AssistApp.instance().context().startForegroundService(intent);
        } else {
            AssistApp.instance().context().startService(intent);
        }
    }

    /**
     * Returns true and turns "service_enabled" back on once more than 2 s have passed since
     * disableService; if it was never called, sServiceDisabled is 0 and this is always true.
     * Example: disabled at 10000, a call at 11500 gives false and one at 12001 gives true.
     */
    public static boolean checkIfAppAllowed() {
        if ((sServiceDisabled + DISABLE_TIMEOUT < System.currentTimeMillis())) {
            Preferences.setEnabled("service_enabled", true);
            return true;
        } else {
            return false;
        }
    }

}
