package com.britetix.assist.ui.util;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.britetix.assist.util.Action;
import com.britetix.assist.util.Action1;
import com.britetix.assist.util.Func;
import com.britetix.assist.util.Func1;

public final class PreferenceUtils {

	private static final String TAG = "PreferenceUtils";

	// A method that does findPreference() and a cast in one call. Type inference is used to cast
	// the found preference to the correct target type (TPreference) (Type erasure involved).
	public static <TPreference extends Preference> TPreference findTypedPreferenceByKey(
			PreferenceActivity activity, String key) {

		// Unchecked cast. Erasure means a wrong target type is not caught here but where the
		// caller assigns the result. Returns null for an unknown key.
		return (TPreference) activity.findPreference(key);
	}

	/**
	 * The key must name an existing preference. Otherwise the lookup returns null and setSummary
	 * throws NullPointerException.
	 */
	public static void setPreferenceSummary(
			PreferenceActivity activity, String key, String summary) {

		Preference preference = findTypedPreferenceByKey(activity, key);
		preference.setSummary(summary);
	}

	/**
	 * A null action leaves the click unconsumed (false), so default click handling still runs.
	 */
	public static void wireOnPreferenceClickListener(
			PreferenceActivity activity, String key, final Action action) {

		Preference preference = findTypedPreferenceByKey(activity, key);
		// This replaces any click listener set earlier on the same preference. The last wire call
		// for a key wins.
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Return true because the event was consumed as we have a valid action
				if (action != null) {
					action.invoke();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Same as the Action overload, but the clicked preference is passed to the action.
	 */
	public static void wireOnPreferenceClickListener(
			PreferenceActivity activity, String key, final Action1<Preference> action) {

		Preference preference = findTypedPreferenceByKey(activity, key);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Return true because the event was consumed as we have a valid action
				if (action != null) {
					action.invoke(preference);
					return true;
				}
				return false;
			}
		});
	}

	// Wires up boolean-value-producing actions to Preference pressed events
	public static void wireOnPreferenceClickListener(
			PreferenceActivity activity, String key, final Func<Boolean> action) {

		Preference preference = findTypedPreferenceByKey(activity, key);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The action's result tells whether the event was consumed
				return action != null && action.invoke();
			}
		});
	}

	/**
	 * The action receives the clicked preference, and its result decides whether the click is
	 * consumed.
	 */
	public static void wireOnPreferenceClickListener(
			PreferenceActivity activity, String key, final Func1<Boolean, Preference> action) {

		Preference preference = findTypedPreferenceByKey(activity, key);
		preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The action's result tells whether the event was consumed
				return action != null && action.invoke(preference);
			}
		});
	}

	// Rejects every value change of the Preference
	public static void wireNoOpOnPreferenceChangeListener(PreferenceActivity activity, String key) {
		Preference preference = findTypedPreferenceByKey(activity, key);
		// Returning false keeps the new value from being stored, so the preference keeps its
		// current value.
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// false indicates that the propagation of the value change should be canceled
				return false;
			}
		});
	}
}
