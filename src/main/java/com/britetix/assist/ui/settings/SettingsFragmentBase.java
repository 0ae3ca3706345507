/*
 * Base for preference fragments that can open straight onto a nested screen. onAttach requires the
 * host to be a SettingsFragmentClient and reads the "screen" and "title" extras from its intent.
 * onCreate then loads the subclass's preferences and, if the named screen exists, shows it and
 * reports its title to the host. While resumed, it listens to the app's default shared
 * preferences.
 */
package com.britetix.assist.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.util.Maybe;

public abstract class SettingsFragmentBase extends PreferenceFragment
		implements SettingsFragment {

	// ////////////////////////////////////////////////////////////////////////////////////////
	// /// PRIVATE MEMBERS
	// ///

	/**
	 * Reference to the fragment host.
	 */
	private Maybe<SettingsFragmentClient> fragmentClient = new Maybe<SettingsFragmentClient>();

	/**
	 * Key of the nested PreferenceScreen to open; null unless the host intent carried it.
	 */
	private String screenName;

	private String screenTitle;

	// ///
	// /// PRIVATE MEMBERS
	// ////////////////////////////////////////////////////////////////////////////////////////

	// ////////////////////////////////////////////////////////////////////////////////////////
	// /// PROTECTED MEMBER FUNCTIONS
	// ///

	/**
	 * Specialization should use {@link #addPreferencesFromResource(int)} to add
	 * preferences.
	 */
	protected abstract void onCreatePreferences();

	// ///
	// /// PROTECTED MEMBER FUNCTIONS
	// ////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Attach precedes create, so screenName is already set here. Preferences must be loaded
		// first so that findPreference can find the named screen.
		this.onCreatePreferences();
		this.tryOpenPreferenceScreen();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Fails fast when attached to a host that cannot supply the intent or take titles.
		if (!(activity instanceof SettingsFragmentClient)) {
			throw new ClassCastException(activity + " does not implement the "
					+ SettingsFragmentClient.class
					+ " interface as required.");
		}

		this.fragmentClient = new Maybe<SettingsFragmentClient>(
				(SettingsFragmentClient) activity);

		this.setActivityIntent(this.fragmentClient.value()
				.supplyPreferenceScreenIntent());
	}

	@Override
	public void onDetach() {
		// Drops the host so that no title is pushed to a detached activity.
		this.fragmentClient = new Maybe<SettingsFragmentClient>();
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only between resume and pause; onPause removes it again.
		PreferenceManager.getDefaultSharedPreferences(
				AssistApp.instance()).registerOnSharedPreferenceChangeListener(
				this);
	}

	@Override
	public void onPause() {
		PreferenceManager.getDefaultSharedPreferences(AssistApp.instance())
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences,
			String key) {
	}

	private void setActivityIntent(Intent intent) {
		// Only a VIEW intent with extras selects a subscreen; any other intent leaves both fields
		// null.
		if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())
				|| intent.getExtras() == null) {
			return;
		}

		this.screenName = intent.getExtras().getString("screen");
		this.screenTitle = intent.getExtras().getString("title");
	}

	private void tryOpenPreferenceScreen() {
		if (TextUtils.isEmpty(this.screenName)) {
			return;
		}

		Preference preference = findPreference(this.screenName);

		if (!(preference instanceof PreferenceScreen)) {
			return;
		}

		PreferenceScreen screen = (PreferenceScreen) preference;
		// An explicit title extra wins; otherwise the screen's own title is used.
		String screenTitle = this.screenTitle != null ? this.screenTitle
				: screen.getTitle().toString();
		if (this.fragmentClient.hasValue()) {
			this.fragmentClient.value().setScreenTitle(screenTitle);
		}

		setPreferenceScreen(screen);
	}

}
