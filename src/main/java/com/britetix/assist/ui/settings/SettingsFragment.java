/*
 * Marks settings fragments as listeners for shared preference changes.
 */
package com.britetix.assist.ui.settings;

import android.content.SharedPreferences;

public interface SettingsFragment 
	extends SharedPreferences.OnSharedPreferenceChangeListener {
}
