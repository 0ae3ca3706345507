/*
 * Binds one list preference that picks a diagnostics override state, keeping its stored value and
 * summary consistent. The constructor wires the change listener before the first update, and every
 * later change goes through the same update, so the summary always shows the current entry's
 * label.
 */
package com.britetix.assist.screen.diagnostics;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.britetix.assist.diagnostics.DiagnosticsOverrideState;
import com.britetix.assist.ui.util.PreferenceUtils;

public final class DiagnosticsOverridePreferenceController {

    public DiagnosticsOverridePreferenceController(final PreferenceActivity preferenceActivity,
            final String overridePreferenceName) {
        // The preference found under the given key must be a ListPreference, or this cast fails at
        // construction.
        this((ListPreference) PreferenceUtils.findTypedPreferenceByKey(preferenceActivity, overridePreferenceName));
    }

    public DiagnosticsOverridePreferenceController(final ListPreference overridePreference) {
        super();
        this.overridePreference = overridePreference;
        wireEvents();
        update();
    }

    private void wireEvents() {
        overridePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                // The listener stores the value itself and returns false so the framework does not
                // apply the same change a second time.
                overridePreference.setValue((String) newValue);
                update();
                return false;
            }
        });
    }

    private void update() {
        // An unset preference is given the no-override state here, so the entry read on the next
        // line is never looked up for a null value.
        if (null == overridePreference.getValue()) {
            overridePreference.setValue(DiagnosticsOverrideState.NoOverride.toString());
        }
        overridePreference.setSummary(overridePreference.getEntry());
    }

    private final ListPreference overridePreference;
}
