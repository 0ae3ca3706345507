package com.britetix.assist.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Registered on dev builds only. Lets test tools set the diagnostics preferences from outside the
 * app, e.g.
 * adb shell am broadcast -a com.lanvobex.jabraassist.INSTRUMENTATION
 *     --es key diagnostics_features_override_maps --es value ForceTrue
 * A String or boolean "value" is stored under "key"; without a value the key is removed. Only keys
 * that start with "diagnostics_" are accepted.
 */
public final class InstrumentationReceiver extends BroadcastReceiver {

    private static final String TAG = "InstrumentationReceiver";

    private static final String ACTION_SUFFIX = ".INSTRUMENTATION";
    private static final String EXTRA_KEY = "key";
    private static final String EXTRA_VALUE = "value";

    private static final String KEY_PREFIX = "diagnostics_";

    /**
     * Registers for the action "<package name>.INSTRUMENTATION"; the receiver stays registered for
     * the life of the given context.
     */
    public static InstrumentationReceiver createAndRegister(Context context) {
        InstrumentationReceiver receiver = new InstrumentationReceiver();
        context.registerReceiver(receiver, new IntentFilter(context.getPackageName() + ACTION_SUFFIX));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key == null || !key.startsWith(KEY_PREFIX)) {
            Logg.w(TAG, "Ignoring instrumentation key: " + key);
            return;
        }

        Object value = intent.getExtras().get(EXTRA_VALUE);
        // The same preference file that DiagnosticsPreferences reads.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }
        else if (value != null) {
            editor.putString(key, value.toString());
        }
        else {
            editor.remove(key);
        }
        editor.apply();

        Logg.i(TAG, "Set " + key + " = " + value);
    }
}
