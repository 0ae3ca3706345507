package com.britetix.assist.ui.settings;

import android.content.Intent;

/**
 * Implemented by the activity hosting a SettingsFragmentBase; onAttach rejects any other host.
 */
public interface SettingsFragmentClient {
	/** Sets the title for the current screen */
	void setScreenTitle(String title);

	/** Supplies the intent which might hold a start screen (preference) id */
	Intent supplyPreferenceScreenIntent();
}
