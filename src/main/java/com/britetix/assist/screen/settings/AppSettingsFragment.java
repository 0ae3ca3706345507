/*
 * Builds the app-level settings screen and reacts to taps and toggles on it. An extra preference
 * resource is added first only when Devices.isOtaSupported accepts the headset value last reported
 * under code 9002. The common resource is then always added. onCreate looks up each preference by
 * its string key and attaches a listener. Most listeners only report the new value to analytics.
 * Others clear saved map pins, close the app after a dialog, or hold back enabling the automatic
 * firmware check until the user accepts a disclaimer.
 */
package com.britetix.assist.screen.settings;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.navisdk.R;
import com.britetix.assist.screen.start.MainActivity;
import com.britetix.assist.ui.util.ViewUtils;
import com.lanvobex.jabraassist.AssistApp;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;
import com.lanvobex.lib.utils.DialogBuilder;

/**
 * {@link PreferenceFragment} for application settings.
 */
public class AppSettingsFragment extends PreferenceFragment {

    /**
     * Takes no arguments, so the fragment needs no Bundle setup before it is attached.
     */
    public static PreferenceFragment instance() {
        return new AppSettingsFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The set of preferences is fixed once, in onCreate: a later change to the headset value
        // does not add or remove the extra resource until the fragment is created again.
        final String currentDevice = HeadsetStatus.getInstance().getLastData(9002);
        if (Devices.isOtaSupported(currentDevice)) {
            addPreferencesFromResource(R.dimen.activity_horizontal_margin);
            // Passing false to setDefaultValues lets the defaults be applied once; after that the
            // call does not read the resource again, so values the user already chose are kept.
            PreferenceManager.setDefaultValues(getActivity(), R.dimen.activity_horizontal_margin, false);
        }

        addPreferencesFromResource(R.dimen.nsdk_indicator_right_padding);
        PreferenceManager.setDefaultValues(getActivity(), R.dimen.nsdk_indicator_right_padding, false);

        // findPreference returns null when no inflated resource holds this key, which is why every
        // listener below is attached only behind a null check.
        final Preference clearLocationDataPreference = findPreference(getString(com.lanvobex.jabraassist.R.string.app_settings_clear_auto_saved_locations));

        if (clearLocationDataPreference != null) {
            clearLocationDataPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Returning true from a click listener marks the click as handled, so the
                    // preference runs no default click action of its own.
                    clearLocationData();
                    AssistApp.analytics().trackClearLocations();
                    Toast.makeText(getActivity(), com.lanvobex.jabraassist.R.string.settings_app_locations_cleared, Toast.LENGTH_SHORT).show();
                    return true;
                }
            });
        }

        final Preference deactivateAppPreference = findPreference(getString(com.lanvobex.jabraassist.R.string.app_settings_deactivate));

        if (deactivateAppPreference != null) {
            deactivateAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // getActivity returns null once the fragment is detached. The captured context
                    // is what the dialog's Runnable uses later to close the app.
                    final Context context = getActivity();

                    if (context != null) {
                        DialogBuilder.showOkDialog(context, com.lanvobex.jabraassist.R.string.app_name, com.lanvobex.jabraassist.R.string.app_will_now_close, new Runnable() {
                            @Override
                            public void run() {
                                // Runs only when the user confirms the dialog; without
                                // confirmation the app stays open.
                                MainActivity.finish(context);
                            }
                        });
                    }
                    return true;
                }
            });
        }

        final Preference restrictDownloadToWifiPreference = findPreference(getString(com.lanvobex.jabraassist.R.string.app_settings_restricted_download_to_wifi));
        if (restrictDownloadToWifiPreference != null) {
            restrictDownloadToWifiPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The Object is the checkbox's new Boolean state; returning true lets the
                    // preference store it.
                    AssistApp.analytics().trackWifiUpdateOnly((Boolean) o);
                    return true;
                }
            });
        }

        final CheckBoxPreference automaticFirmwareCheckPreference = (CheckBoxPreference) findPreference(getString(com.lanvobex.jabraassist.R.string.app_settings_automatic_firmware_check));
        if (automaticFirmwareCheckPreference != null) {
            automaticFirmwareCheckPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Analytics records the requested value even when the change is held back
                    // below.
                    AssistApp.analytics().trackAutomaticUpdate((Boolean)newValue);
                    boolean result = true;
                    // Turning the check on returns false, so the preference keeps its stored value
                    // and stays unchecked. The dialog's OK Runnable then turns it on through
                    // Preferences and setChecked. Turning it off returns true and is stored at
                    // once.
                    if ((Boolean)newValue) {

                        TextView tv = new TextView(getActivity());
                        // Five dp converted to pixels: the sides get four times that (20 dp) and
                        // the top and bottom 5 dp.
                        int paddingInPX = (int) ViewUtils.dpToPixels(5, getActivity());

                        tv.setPadding(paddingInPX * 4, paddingInPX, paddingInPX * 4, paddingInPX);

                        String href = getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_link);
                        String title = getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_link_title);
                        // The anchor is passed as the format argument of the body string, and
                        // Html.fromHtml turns it into a link span. LinkMovementMethod on the
                        // TextView makes that link respond to taps.
                        String link = "<a href='" + href + "'>" + title + "</a>";
                        Spanned text = Html.fromHtml(getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_body_auto, link));

                        tv.setText(text);
                        tv.setMovementMethod(LinkMovementMethod.getInstance());

                        DialogBuilder.showOkCancelDialog(getActivity(),
                                getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_title), tv,
                                getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_ok), getString(com.lanvobex.jabraassist.R.string.fw_disclaimer_dialog_cancel),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // setChecked does not call the change listener, so setting
                                        // the check here does not open the disclaimer dialog
                                        // again.
                                        Preferences.setEnabled(getString(com.lanvobex.jabraassist.R.string.app_settings_automatic_firmware_check), true);
                                        automaticFirmwareCheckPreference.setChecked(true);
                                    }
                                });

                        result = false;
                    }
                    return result;
                }
            });
        }

        final Preference autoSaveLocationsPreference = findPreference(getString(com.lanvobex.jabraassist.R.string.find_my_britetix));
        if (autoSaveLocationsPreference != null) {
            autoSaveLocationsPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // Only reports the toggle; returning true stores the new value unchanged.
                    AssistApp.analytics().trackAutoSaveLocation((Boolean) o);
                    return true;
                }
            });
        }
    }

    /**
     * Deletes every record of the "db_map_pins" store inside one transaction opened before the
     * loop and closed with true after it.
     */
    private void clearLocationData() {
        final DataStore store = DataStore.getDB("db_map_pins");
        store.startTransaction();
        for (final DataRecord record : store.getRecords()) {
            store.deleteRecord(record);
        }
        store.endTransaction(true);
    }
}
