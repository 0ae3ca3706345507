/*
 * Preference screen for responsible-driving options that keeps each feature switch in step with
 * the runtime permissions it depends on. onCreateView registers one permission request per feature
 * key with a PermissionRequestHandler. When a switch changes, onSharedPreferenceChanged asks the
 * handler to request permissions, and the request callbacks turn the switch on or off through
 * setFeature. The responsible_driving switch also needs the draw-over-other-apps permission, which
 * is handled through OverlayPermissionDialog. The change listener is registered only between
 * onResume and onPause, and each onResume turns off any switch whose permission has since been
 * revoked.
 */
package com.britetix.assist.ui.settings.rd;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.features.FeatureToggles;
import com.britetix.assist.permissions.FragmentPermissionRequestHandler;
import com.britetix.assist.permissions.PermissionRequestHandler;
import com.britetix.assist.util.Action;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

public class ResponsibleDrivingSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreate and given its feature requests in onCreateView; both run before onResume
     * registers the change listener that uses it.
     */
    PermissionRequestHandler permissionRequestHandler;

    public static ResponsibleDrivingSettingsFragment instance() {
        return new ResponsibleDrivingSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.responsible_driving_preferences);

        // When movement detection is toggled off, its checkbox is removed from the lock_screen
        // category and the stored flag is forced to false, so the feature cannot stay enabled from
        // an earlier setting.
        if (!FeatureToggles.isMovementDetectionFeatureEnabled(getActivity())) {
            CheckBoxPreference movementDetection = (CheckBoxPreference) findPreference("movement_detection");
            PreferenceCategory category = (PreferenceCategory) findPreference("lock_screen");
            if (movementDetection != null && category != null) {
                category.removePreference(movementDetection);
            }
            Preferences.setEnabled("movement_detection", false);
        }

        // With readAgain false, XML defaults are applied only the first time and do not overwrite
        // values the user has already set.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.responsible_driving_preferences, false);
        // The XML must declare an EditTextPreference keyed sms_message; its summary shows the
        // current message text and is refreshed in onSharedPreferenceChanged.
        final EditTextPreference smsMessage = (EditTextPreference) findPreference("sms_message");
        smsMessage.setSummary(smsMessage.getText());

        permissionRequestHandler = new FragmentPermissionRequestHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The feature keys are also preference keys, so setFeature in the callbacks can find and
        // update the matching checkbox.
        permissionRequestHandler
                .add(
                        "reply_to_sms",
                        new PermissionRequestHandler.PermissionRequest(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS) {
                            @Override
                            protected void onGranted(@NonNull String feature) {
                                setFeature(feature, true);
                            }
                            @Override
                            protected void onDenied(@NonNull String feature) {
                                // The switch is turned off before the denied dialog lists the
                                // requested permissions, so it does not stay checked without them.
                                setFeature(feature, false);
                                PermissionRequestHandler.PermissionDeniedDialog
                                        .create(getContext(), permissionRequestHandler.getRequest(feature).getPermissions())
                                        .show();
                            }
                            @Override
                            public void onShowRationale(@NonNull final String feature, final @NonNull String[] rationals) {
                                // The switch stays off while the rationale is shown; only the
                                // grant button asks again, here through the fragment's own
                                // requestPermissions with the code the handler assigned to this
                                // feature.
                                setFeature(feature, false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(R.string.reply_to_incoming_messages_permission_rationale);
                                builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestPermissions(rationals, permissionRequestHandler.getRequestCode(feature));
                                    }
                                });
                                builder.create().show();
                            }
                        })
                .add(
                        "movement_detection",
                        new PermissionRequestHandler.PermissionRequest(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION) {
                            @Override
                            protected void onGranted(@NonNull String feature) {
                                setFeature(feature, true);
                            }

                            @Override
                            protected void onDenied(@NonNull String feature) {
                                setFeature(feature, false);
                                PermissionRequestHandler.PermissionDeniedDialog
                                        .create(getContext(), permissionRequestHandler.getRequest(feature).getPermissions())
                                        .show();
                            }

                            @Override
                            protected void onShowRationale(@NonNull final String feature, @NonNull final String[] rationals) {
                                setFeature(feature, false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setMessage(R.string.movement_detection_permission_rationale);
                                builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // This rationale re-requests through the handler by
                                        // feature name instead of by request code.
                                        permissionRequestHandler.requestPermissions(rationals, feature);
                                    }
                                });
                                builder.create().show();
                            }
                        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final @NonNull String[] permissions,
            final @NonNull int[] grantResults) {
        // Forwards every permission result to the handler, which holds the registered requests and
        // their codes.
        permissionRequestHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean hasDrawOverlayPermission() {
        // Below API 23 overlay drawing needs no runtime grant, so the check short-circuits to
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Editing the SMS text only refreshes its summary; it needs no permission.
        if (key.equals("sms_message")) {
            EditTextPreference editTextPreference = (EditTextPreference) findPreference(key);
            editTextPreference.setSummary(editTextPreference.getText());
        } else if (key.equals("responsible_driving")) {
            // Turning responsible driving on without overlay permission shows the overlay dialog
            // instead of requesting runtime permissions; when the permission is held, or when the
            // switch is turned off, the request goes to the handler.
            if (!hasDrawOverlayPermission() && Preferences.isEnabled(key, false)) {
                showOverlayPermissionDialogIfNeeded(key);
            } else {
                permissionRequestHandler.request(key);
            }
        } else if (Preferences.isEnabled(key)) {
            permissionRequestHandler.request(key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means preference changes are handled only
        // while the fragment is resumed.
        PreferenceManager.getDefaultSharedPreferences(AssistApp.instance()).registerOnSharedPreferenceChangeListener(this);
        // Permissions can be revoked in system settings while this screen is away. Each resume
        // therefore turns off switches whose permissions are gone, and turns off responsible
        // driving when overlay permission is missing.
        resetPermissionDependentSwitches();
        resetLockScreenPrefIfPermissionIsDisabled();
    }

    @Override
    public void onPause() {
        PreferenceManager.getDefaultSharedPreferences(AssistApp.instance()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    private void resetPermissionDependentSwitches() {
        resetSwitchIfPermissionIsDisabled("reply_to_sms");
        resetSwitchIfPermissionIsDisabled("movement_detection");
    }

    private void resetLockScreenPrefIfPermissionIsDisabled() {
        if (!hasDrawOverlayPermission()) {
            setFeature("responsible_driving", false);
        }
    }

    /**
     * Stores the flag through Preferences and, when the checkbox exists on screen, sets it to the
     * same value so the UI matches; a missing checkbox, such as a removed movement_detection one,
     * is skipped.
     */
    private void setFeature(final String featureName, final boolean val) {
        Preferences.setEnabled(featureName, val);

        CheckBoxPreference feature = (CheckBoxPreference) findPreference(featureName);
        if (feature != null) {
            feature.setChecked(val);
        }
    }

    /**
     * Only a checked switch is turned off; an unchecked switch or a key with no checkbox is left
     * alone.
     */
    private void resetSwitchIfPermissionIsDisabled(final String featureName) {
        final CheckBoxPreference checkBoxFeature = (CheckBoxPreference) findPreference(featureName);
        if (checkBoxFeature != null
                && checkBoxFeature.isChecked()
                && !permissionRequestHandler.permissionsGrantedForFeature(featureName)) {
            setFeature(featureName, false);
        }
    }

    /**
     * The dialog's cancel action runs the overlay reset again, so backing out turns responsible
     * driving off. Choosing OK leaves the switch on, and the next onResume checks the permission
     * after the user returns from system settings.
     */
    private void showOverlayPermissionDialogIfNeeded(final String feature) {
        Maybe<AlertDialog> dialog = OverlayPermissionDialog.createUnlessOverlayPermitted(
                getActivity(),
                new Action() {
                    public void invoke() {
                        resetLockScreenPrefIfPermissionIsDisabled();
                    }
                });
        if (dialog.hasValue()) {
            dialog.value().show();
        }
    }
}
