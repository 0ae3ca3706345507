/*
 * Settings screen for app-wide options. start launches it with a plain intent, so no subscreen is
 * preselected, and it shows a fresh AppSettingsFragment under the menu settings title.
 */
package com.britetix.assist.ui.settings.app;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.britetix.assist.ui.settings.SettingsActivity;
import com.lanvobex.jabraassist.R;

public final class AppSettingsActivity extends SettingsActivity {
	
	public static void start(Context context) {
		context.startActivity(new Intent(context, AppSettingsActivity.class));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// //// PROTECTED METHODS IMPLEMENTATION - START
	// ///

	@Override
	protected String title() {
		return getResources().getString(R.string.menu_settings);
	}

	@Override
	protected PreferenceFragment fragment() {
		// A new fragment each time; the base onCreate replaces whatever was in the content frame.
		return AppSettingsFragment.instance();
	}
	
	// ///
	// //// PROTECTED METHODS IMPLEMENTATION - END
	// ///////////////////////////////////////////////////////////////////////////////////////
}
