/*
 * Hosts one preference fragment as a settings screen: onCreate inflates the layout, swaps in the
 * subclass's fragment and sets the subclass's title. As the fragment's client, it hands over its
 * launch intent and shows titles in the action bar.
 */
package com.britetix.assist.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.britetix.assist.ui.ActivityBase;
import com.lanvobex.jabraassist.R;

public abstract class SettingsActivity extends ActivityBase implements
		SettingsFragmentClient {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Display the fragment as the main content.
		setContentView(R.layout.app_settings_activity);

		PreferenceFragment fragment = fragment();

		// commitAllowingStateLoss avoids an exception if state was already saved. The commit runs
		// later, so a subscreen title that the fragment sets afterwards replaces the one set
		// below.
		getFragmentManager().beginTransaction()
				.replace(R.id.upp_settings_content_frame, fragment)
				.commitAllowingStateLoss();

		setScreenTitle(title());
	}

	// ////////////////////////////////////////////////////////////////////////////////////////
	// /// IMPLEMENTATION OF SettingsFragmentClient - START
	// ///

	@Override
	public Intent supplyPreferenceScreenIntent() {
		return getIntent();
	}

	@Override
	public void setScreenTitle(String title) {
		setActionBarTitle(title);
	}
	// ///
	// /// IMPLEMENTATION OF SettingsFragmentClient - END
	// ////////////////////////////////////////////////////////////////////////////////////////

	protected abstract String title();

	protected abstract PreferenceFragment fragment();
}
