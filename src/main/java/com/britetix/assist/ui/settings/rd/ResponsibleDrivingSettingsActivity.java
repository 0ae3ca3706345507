/*
 * Settings screen for responsible driving: start launches it from a given context, and the
 * overrides give the SettingsActivity base a title from a string resource and a new
 * ResponsibleDrivingSettingsFragment as content.
 */
package com.britetix.assist.ui.settings.rd;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.britetix.assist.ui.settings.SettingsActivity;
import com.lanvobex.jabraassist.R;

final public class ResponsibleDrivingSettingsActivity extends SettingsActivity {

    static public void start(Context context) {
        context.startActivity(new Intent(context, ResponsibleDrivingSettingsActivity.class));
    }

    @Override
    protected String title() {
        return getResources().getString(R.string.panel_guide_opt_rd);
    }

    @Override
    protected PreferenceFragment fragment() {
        return ResponsibleDrivingSettingsFragment.instance();
    }

}
