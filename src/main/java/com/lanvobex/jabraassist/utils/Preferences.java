package com.lanvobex.jabraassist.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.britetix.assist.app.AssistApp;

/**
 * Static access to the app's default SharedPreferences, the same file that the settings screens
 * (android.preference) write, so a key read here is the key of the matching preference.
 * Integer key arguments are string resource ids that hold the key.
 */
public final class Preferences {

    private Preferences() {
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AssistApp.instance());
    }

    private static String key(int keyResId) {
        return AssistApp.instance().getString(keyResId);
    }

    public static boolean hasKey(String key) {
        return preferences().contains(key);
    }

    public static boolean hasKey(int keyResId) {
        return hasKey(key(keyResId));
    }

    /**
     * False when the key is unset or does not hold a boolean.
     */
    public static boolean isEnabled(String key) {
        return isEnabled(key, false);
    }

    /**
     * Returns defValue when the key is unset, and also when it holds a value of another type
     * (change listeners pass every changed key here, including string and int keys).
     */
    public static boolean isEnabled(String key, boolean defValue) {
        try {
            return preferences().getBoolean(key, defValue);
        } catch (ClassCastException e) {
            return defValue;
        }
    }

    public static boolean isEnabled(int keyResId, boolean defValue) {
        return isEnabled(key(keyResId), defValue);
    }

    public static void setEnabled(String key, boolean enabled) {
        preferences().edit().putBoolean(key, enabled).apply();
    }

    public static void setEnabled(int keyResId, boolean enabled) {
        setEnabled(key(keyResId), enabled);
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return preferences().getLong(key, defValue);
    }

    public static void setLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public static void setString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
