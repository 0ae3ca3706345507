/*
 * Drives the home screen: it follows the connected device through HeadsetStatus callbacks and
 * stored preferences, and keeps the connection tile, battery bar and feature tiles in step with
 * it. onCreate either disables the service and finishes when launched with the stop extra, or
 * checks the service version, inflates the layout, registers as a headset listener and builds the
 * firmware observer. onResume refreshes every tile and registers that observer with
 * FirmwareModule, and onPause unregisters it. Device identity is shared through Preferences:
 * onDeviceIdUpdate writes the id and "was connected" flags, and the tap handlers and capability
 * checks read them back.
 */
package com.britetix.assist.ui.start;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.britetix.assist.app.AppVariant;
import com.britetix.assist.app.OnlineEndpoints;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.devices.headsets.FirmwareUpdateSpecificsLiza;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.features.FindMyCarFeature;
import com.britetix.assist.features.FindMyBritetixFeature;
import com.britetix.assist.features.MessageReadoutFeature;
import com.britetix.assist.features.ResponsibleDrivingFeature;
import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.tts.PhoneTtsFeature;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.GooglePlayServicesTestActivity;
import com.britetix.assist.ui.Router;
import com.britetix.assist.ui.battery.BatteryDetailsActivity;
import com.britetix.assist.ui.device.details.DeviceDetailsActivity;
import com.britetix.assist.ui.device.firmwareupdate.FirmwareUpdateActivity;
import com.britetix.assist.ui.diagnostics.DiagnosticsPreferences;
import com.britetix.assist.ui.equalizer.AudioExperienceActivity;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.guide.pairing.PairingListActivity;
import com.britetix.assist.ui.manuals.ManualsActivity;
import com.britetix.assist.ui.settings.rd.ResponsibleDrivingSettingsActivity;
import com.britetix.assist.ui.settings.tts.MessageReadoutSettingsActivity;
import com.britetix.assist.ui.util.ViewUtils;
import com.britetix.assist.util.Action;
import com.britetix.assist.util.IO;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.service.modules.HeadsetConfigurationModule;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.jabraassist.utils.VersionChecker;
import com.lanvobex.lib.utils.DialogBuilder;

/**
 * Britetix Assist main activity.
 */
public final class MainActivity extends ActivityBase implements HeadsetStatus.HeadsetStatusListener {

    private static final String TAG = "MainActivity";
    /**
     * Intent extra key. When it is true, onCreate disables the service and finishes instead of
     * building the screen; finish(Context) is what sets it.
     */
    private static final String STOP_APPLICATION = "stop_application";

    /**
     * Static, so every MainActivity instance shares these; updateTiles asks them whether to show
     * their tiles unless a diagnostics override applies.
     */
    private static final FindMyBritetixFeature featureFindMyBritetix = new FindMyBritetixFeature();
    private static final FindMyCarFeature featureFindMyCar = new FindMyCarFeature();
    private static final ResponsibleDrivingFeature featureResponsibleDriving = new ResponsibleDrivingFeature();

    /**
     * Created in each onCreate, including the stop path, and closed in onDestroy through
     * IO.tryClose.
     */
    private MessageReadoutFeature ttsFeature;

    /**
     * Last primary connection state reported to onReceive. updateFirmwareInfo reads it to choose
     * the tile icon, so the tile stays on the inactive icon until onReceive has reported
     * "connected".
     */
    private boolean connected = false;
    /**
     * Run from the yes and no buttons of the service-required dialog built in showYesNoDialog.
     */
    private final GoToMarket goToMarket = new GoToMarket();
    private final DoNotGoToMarket doNotGoToMarket = new DoNotGoToMarket();
    /**
     * Runs the delayed firmware tile refresh posted by the firmware observer.
     */
    private final Handler handler = new Handler();
    /**
     * Shows, dismisses and resets firmware update prompts; it is reset whenever
     * updateConnectedStatus sees no usable connection.
     */
    private final FirmwareUpdateDialogController firmwareUpdateDialog = new FirmwareUpdateDialogController();

    /**
     * Built in onCreate, registered in onResume and unregistered in onPause; it stays null on the
     * stop path.
     */
    private TypedObserver<AvailableFirmwareUpdate> firmwareUpdateObserver;
    /**
     * Written by the firmware observer, cleared when the device disconnects, and read by
     * updateFirmwareInfo to choose the icon and tile background.
     */
    private boolean firmwareUpdateAvailable = false;

    public static void start(Context context) {
        context.startActivity(getStartIntent(context));
    }

    public static Intent getStartIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Starts a new MainActivity in a new task after clearing the current one, with
     * STOP_APPLICATION set, so that instance disables the service and finishes at once. CLEAR_TASK
     * only takes effect together with NEW_TASK.
     */
    public static void finish(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(STOP_APPLICATION, true);
        context.startActivity(intent);
    }

    /**
     * @param enabled describes if the battery detail navigation should be visible or not.
     */
    private void setBatteryDetailsNavigationState(boolean enabled) {
        // The lookup is null-checked, so a missing view leaves the battery bar untouched.
        ConnectedView cdv = ViewUtils.findTypedViewById(this, R.id.connected_device_view);
        if (cdv != null) {
            cdv.setBatteryBarNavigationCueVisibility(enabled);
        }
    }

    @Override
    protected void onBatteryStatusUpdate(int batteryStatus) {
        // The level is shown only when the device stored as connected reports battery-level
        // support; the value is passed on unchanged.
        if (hasBatteryLevel()) {
            ConnectedView cdv = ViewUtils.findTypedViewById(this, R.id.connected_device_view);
            if (cdv != null) {
                cdv.updateBatteryLevel(batteryStatus);
            }
        }
    }

    @Override
    protected void onDeviceIdUpdate(int deviceId) {
        // Ids that do not map to a valid device are ignored, so the stored device id and flags
        // keep their previous values.
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(deviceId);

        if (!BritetixDevices.isValid(device)) {
            return;
        }

        // The "was connected" flags are only ever set to 1 in this class. findMyBritetix, findMyCar
        // and onResponsiveDriving read them to tell whether a device of that kind has ever been
        // connected.
        Preferences.setEnabled("connected_device_is_headset", device.isHeadset());
        // Read back by getConnectedDeviceId, which every capability check and icon lookup uses.
        Preferences.setInt("connected_device_id", deviceId);
        String deviceType = device.isHeadset() ? "HEADSET_WAS_CONNECTED" : "SPEAKERPHONE_WAS_CONNECTED";
        Preferences.setInt(deviceType, 1);

        ConnectedView cdv = (ConnectedView) findViewById(R.id.connected_device_view);
        cdv.updateDeviceDetails(deviceId);

        // Re-evaluates the tiles now that the device and its flags are stored.
        updateTiles();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both calls come before super.onCreate, so they have already run when ActivityBase's own
        // onCreate executes.
        suppressHomeButton();
        showSettingsMenu();

        super.onCreate(savedInstanceState);

        ttsFeature = new MessageReadoutFeature(getApplicationContext());

        // On the stop path no layout, listener or observer is set up.
        if (getIntent().getBooleanExtra(STOP_APPLICATION, false)) {
            AppLog.msg("Finishing application");
            BritetixServiceUtils.disableService(this);
            finish();
        } else {
            // When the service is missing or too old this shows a blocking dialog, but the layout
            // below is still inflated behind it.
            verifyBritetixServiceVersion();

            setContentView(R.layout.main_activity);
            // Undone in onDestroy.
            HeadsetStatus.getInstance().registerListener(this);
            firmwareUpdateObserver = createFirmwareUpdateObserver();
        }
    }

    /**
     * Each update records availability at once, then after 100 ms on the handler refreshes the
     * tile and either prompts or dismisses all prompts. The prompt's action checks the connection
     * again when tapped, because the device can disconnect while the dialog is open; in that case
     * only a toast appears.
     */
    private TypedObserver<AvailableFirmwareUpdate> createFirmwareUpdateObserver() {
        return new TypedObserver<AvailableFirmwareUpdate>() {
            @Override
            public void update(final Maybe<AvailableFirmwareUpdate> update) {
                // Set before the delayed post, so the tile refresh inside it reads the newest
                // value.
                firmwareUpdateAvailable = update.hasValue();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateFirmwareInfo();
                        // A prompt appears only when an update is present and a device is
                        // connected at that moment; otherwise any open prompts are dismissed.
                        if (update.hasValue() && HeadsetStatus.getInstance().isConnected()) {
                            firmwareUpdateDialog.showAvailableUpdateDialog(
                                    MainActivity.this,
                                    update.value().device(),
                                    new Action() {
                                        @Override
                                        public void invoke() {
                                            if (HeadsetStatus.getInstance().isConnected()) {
                                                Logg.d(TAG, "FWU requested and device still connected - starting guide");
                                                FirmwareUpdateActivity.startFWU(
                                                        MainActivity.this,
                                                        update.value().device()
                                                );
                                            } else {
                                                Logg.d(TAG, "FWU requested but device no longer connected");
                                                Toast.makeText(
                                                        MainActivity.this,
                                                        R.string.Assist_Helena_61,
                                                        Toast.LENGTH_SHORT
                                                ).show();
                                            }
                                        }
                                    },
                                    new Maybe<>(null));
                        } else {
                            firmwareUpdateDialog.dismissAll();
                        }
                    }
                }, 100);

            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        HeadsetStatus.getInstance().unregisterListener(this);

        IO.tryClose(ttsFeature);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses HeadsetStatus's live state rather than the connected field, so every return to the
        // screen shows the current connection.
        updateConnectedStatus(HeadsetStatus.getInstance().isConnected());
        updateTextToSpeechTile();
        updateTiles();
        // Registered only while resumed, so updates sent while paused are not received, and
        // firmwareUpdateAvailable keeps its last value until the next update.
        FirmwareModule.instance().registerFirmwareUpdateObserver(firmwareUpdateObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        FirmwareModule.instance().unregisterFirmwareUpdateObserver(firmwareUpdateObserver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch is on resultCode alone, so any returning activity that uses one of these
        // codes triggers the matching dialog.
        switch (resultCode) {
            case FirmwareUpdateActivity.FIRMWARE_UPGRADE_COMPLETED: {
                DialogBuilder.showNotificationDialog(this, getString(R.string.Assist_Helena_63), getString(R.string.Assist_Helena_54));
            } break;

            case FirmwareUpdateActivity.FIRMWARE_FLASHING_BEGAN: {
                // The flashing notice text always comes from FirmwareUpdateSpecificsLiza, and
                // value() is called on its flashingNotification directly.
                FirmwareUpdateSpecificsLiza specifics = new FirmwareUpdateSpecificsLiza();
                FirmwareUpdateSpecifics.Notification notification = specifics.flashingNotification().value();
                DialogBuilder.showNotificationDialog(this, getString(notification.header), getString(notification.text));
            } break;

            // Firmware update failures
            case BritetixFirmware.FIRMWARE_ERROR_SEARCH_FAILED:
            case BritetixFirmware.FIRMWARE_ERROR_DOWNLOAD_FAILED:
            case BritetixFirmware.FIRMWARE_ERROR_CONNECTION_FAILED:
            case BritetixFirmware.FIRMWARE_ERROR_REMOVAL_FAILED:
            case BritetixFirmware.FIRMWARE_ERROR_LOST_CONNECTION:
            case BritetixFirmware.FIRMWARE_ERROR_TIMEOUT:
            case BritetixFirmware.FIRMWARE_ERROR_VERIFICATION_FAILED:
            case BritetixFirmware.FIRMWARE_ERROR_OTHER: {
                // All eight failure codes share this generic error dialog; any other result code
                // matches no case and shows nothing.
                DialogBuilder.showOkDialog(this, new Maybe<>(), R.string.firmware_update_error_general, null);
            } break;
        }
    }

    @Override
    public void onReceive(int type, String data) {
        Logg.d("Assist", "onReceive: Type: " + type + ", Data: " + data);
        switch (type) {
            // Connection state changed
            case ServiceModule.TYPE_CONNECTION_PRIMARY:
                // Only the exact string "connected" counts; any other data, including null, gives
                // false.
                connected = TextUtils.equals("connected", data);
                // The field is updated even while finishing, but the views are only refreshed when
                // the activity is not finishing.
                if (!isFinishing()) {
                    updateConnectedStatus(connected);
                    updateTextToSpeechTile();
                    updateFirmwareInfo();
                }
                break;

            // Earbuds joined state received
            case ServiceModule.TYPE_EARBUDS_JOINED_STATE: {
                // parseBoolean gives false for anything but "true" in any letter case, including
                // null.
                HeadsetConfigurationModule.storeEarbudsJoinedState(Boolean.parseBoolean(data));
                updateTextToSpeechTile();
                break;
            }
        }
    }

    public void onBritetixFirmwareChange() {
        updateFirmwareInfo();
    }

    /**
     * The guide opens on the first tap, and on every tap while no headset has ever been connected,
     * marking the guide as shown. Example: on a fresh install with a headset connected, the first
     * tap opens the guide and the second opens the Play services test with "FMJ".
     */
    public void findMyBritetix(View ignored) {
        if (hasHeadsetConnected() && Preferences.isEnabled("guide_fmj_shown")) {
            GooglePlayServicesTestActivity.start(this, "FMJ");
        } else {
            GuideFragmentActivity.start(this, "guide_fmj");
            Preferences.setEnabled("guide_fmj_shown", true);
        }
    }

    /**
     * Same rule as findMyBritetix, but gated on a speakerphone ever having been connected.
     */
    public void findMyCar(View ignored) {
        if (hasSpeakerPhoneConnected() && Preferences.isEnabled("guide_fmc_shown")) {
            GooglePlayServicesTestActivity.start(this, "FMC");
        } else {
            GuideFragmentActivity.start(this, "guide_fmc");
            Preferences.setEnabled("guide_fmc_shown", true);
        }
    }

    public void startAudioExperience(View ignored) {
        AudioExperienceActivity.start(this);
    }

    public void viewManuals(View ignored) {
        ManualsActivity.start(this);
    }

    public void onMessageReadout(View ignored) {
        MessageReadoutSettingsActivity.Companion.start(this);
    }

    /**
     * Same rule as findMyCar with its own flag: the settings screen opens only once a speakerphone
     * has been connected and the guide has been shown.
     */
    public void onResponsiveDriving(View ignored) {
        if (hasSpeakerPhoneConnected() && Preferences.isEnabled("guide_rd_shown")) {
            ResponsibleDrivingSettingsActivity.start(this);
        } else {
            GuideFragmentActivity.start(this, "guide_rd");
            Preferences.setEnabled("guide_rd_shown", true);
        }
    }

    /**
     * Attached only when the connected device has details, but the click checks the stored device
     * again before opening the screen.
     */
    private final View.OnClickListener mDeviceDetailsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (hasDeviceDetails()) {
                DeviceDetailsActivity.Companion.startForResult(MainActivity.this, getConnectedDeviceId());
            }
        }
    };

    public void onBatteryDetailsClicked(View view) {
        if (hasBatteryDetails()) {
            final int deviceId = getConnectedDeviceId();
            final ConnectedView cdv = ViewUtils.findTypedViewById(this, R.id.connected_device_view);
            // The level is the one the view last displayed, or 0 when the view is not found.
            final int batteryLevel = cdv != null ? cdv.lastBatteryLevel() : 0;
            BatteryDetailsActivity.start(this, deviceId, batteryLevel);
        }
    }

    /**
     * A non-null diagnostics override forces both find-my tiles visible or hidden together; null
     * falls back to each feature's isEnabled. The responsible driving tile ignores the override.
     */
    private void updateTiles() {
        final Boolean cellStateOverride = DiagnosticsPreferences.Features.CELL_STATE.override(this);
        boolean fmjEnabled = cellStateOverride != null ? cellStateOverride : featureFindMyBritetix.isEnabled();
        boolean fmcEnabled = cellStateOverride != null ? cellStateOverride : featureFindMyCar.isEnabled();

        findViewById(R.id.find_my_britetix_view).setVisibility(fmjEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.find_my_car_view).setVisibility(fmcEnabled ? View.VISIBLE : View.GONE);

        TextView fmjSubtext = findTypedViewById(R.id.find_my_britetix_subtitle);
        // The preference defaults to true, so the enabled subtitle shows until "find_my_britetix"
        // is turned off.
        if (Preferences.isEnabled("find_my_britetix", true)) {
            fmjSubtext.setText(R.string.Assist_Helena_143);
        } else {
            fmjSubtext.setText(R.string.find_my_britetix_disabled);
        }

        updateResponsibleDrivingTile(featureResponsibleDriving.isEnabled());
        updateTextToSpeechTile();
    }

    /**
     * ON selects the active icon and the "on" text; TEMPORARILY_DISABLED keeps the inactive icon
     * with the "on but inactive" text; any other state keeps both defaults.
     */
    private void updateTextToSpeechTile() {
        PhoneTtsFeature.State state = PhoneTtsFeature.textToSpeechSupportState(this);

        int iconResource = R.drawable.tile_message_readout_inactive;
        int stringResource = R.string.home_tts_description_off;
        switch (state) {
            case ON:
                stringResource = R.string.home_tts_description_on;
                iconResource = R.drawable.tile_message_readout_active;
                break;
            case TEMPORARILY_DISABLED:
                stringResource = R.string.home_tts_description_on_but_inactive;
                break;
        }

        ((ImageView) findViewById(R.id.textToSpeechTileIcon)).setImageResource(iconResource);
        ((TextView) findViewById(R.id.textToSpeechTileDescription)).setText(stringResource);
    }

    /**
     * A hidden tile's subtitle is left as it was. When shown, the text depends on two preferences:
     * both on gives 160, responsible driving only gives 159, reply only gives 161, and neither
     * gives 158.
     */
    private void updateResponsibleDrivingTile(boolean enabled) {
        findViewById(R.id.responsible_driving_view).setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            TextView responsiveDrivingSubtext = (TextView) findViewById(R.id.responsible_driving_state);
            final boolean replyToSms = Preferences.isEnabled("reply_to_sms");
            final boolean responsibleDriving = Preferences.isEnabled("responsible_driving");

            if (responsibleDriving) {
                responsiveDrivingSubtext.setText(replyToSms ? R.string.Assist_Helena_160 : R.string.Assist_Helena_159);
            } else {
                if (replyToSms) {
                    responsiveDrivingSubtext.setText(R.string.Assist_Helena_161);
                } else {
                    responsiveDrivingSubtext.setText(R.string.Assist_Helena_158);
                }
            }
        }
    }


    /**
     * A speakerphone gets its own icon; true wireless, neckband and stereo devices keep the stereo
     * default; any other known device gets the mono icon; an unknown id, including the -1 default,
     * gives 0.
     */
    private int connectedDeviceIconResource() {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(getConnectedDeviceId());
        int iconResource = R.drawable.tile_device_connected_stereo;
        if (device != null) {
            if (device.isSpeakerPhone()) {
                iconResource = R.drawable.tile_device_connected_speakerphone;
            } else if (device.isTrueWireless() || device.isNeckBand() || device.isStereo()) {
                // default
            } else {
                iconResource = R.drawable.tile_device_connected_mono;
            }
        } else {
            iconResource = 0;
        }
        return iconResource;
    }

    /**
     * The device icon is resolved on the calling thread, and the views are set through
     * runOnUiThread. Disconnected gives the inactive icon; connected with an update gives the
     * update icon; connected without one gives the device icon. The attention background follows
     * the update flag alone.
     */
    private void updateFirmwareInfo() {
        final int deviceIconResource = connectedDeviceIconResource();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read when the runnable runs, not when it was posted, so a later observer update
                // is still picked up.
                final boolean updateAvailable = firmwareUpdateAvailable;
                final int iconResource =
                        connected
                                ? updateAvailable
                                    ? R.drawable.tile_fw_update
                                    : deviceIconResource
                                : R.drawable.tile_connect_inactive;
                final int connectionViewResource =
                        updateAvailable
                                ? R.drawable.tile_background_attention
                                : R.drawable.tile_background;

                ((android.widget.ImageView) findViewById(R.id.connection_view_image)).setImageResource(iconResource);
                findTypedViewById(R.id.connection_view).setBackgroundResource(connectionViewResource);
            }
        });
    }

    /**
     * @param connected whether a device is currently connected
     */
    private void updateConnectedStatus(boolean connected) {

        // The state is persisted as "device_connected". If connected is true but the stored id
        // maps to no device, the else branch runs, yet the connected view is still made visible
        // below.
        Logg.d(TAG, "Updating Connected Status: " + connected);
        Preferences.setEnabled("device_connected", connected);

        View connectionView = findViewById(R.id.connection_view);
        TextView connectedDeviceText = ViewUtils.findTypedViewById(this, R.id.connection_view_text);
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(getConnectedDeviceId());

        final View disconnectedDeviceView = findViewById(R.id.disconnected_device_view);
        final View connectedDeviceView = findViewById(R.id.connected_device_view);

        boolean socSupportsEqualizer = device != null && device.hasMusicEqualizer();

        // Cleared first, so a listener from an earlier state does not stay attached when the
        // current device has no details.
        connectionView.setOnClickListener(null);

        if (connected && device != null) {
            // check for device properties
            connectedDeviceText.setText(device.getDeviceName());
            boolean hasDetails = device.hasDeviceDetails();
            showDeviceDetailsArrow(hasDetails);
            if (hasDetails) {
                connectionView.setOnClickListener(mDeviceDetailsListener);
            }
            boolean hasBatteryDetails = device.hasBatteryDetails();
            setBatteryDetailsNavigationState(hasBatteryDetails);
        } else {
            // Dropping the update flag on disconnect keeps updateFirmwareInfo from showing the
            // attention background for a device that is gone.
            firmwareUpdateAvailable = false;
            firmwareUpdateDialog.reset();
            connectedDeviceText.setText(getString(R.string.Assist_Helena_15));
            connectionView.setOnClickListener(mStartPairingListener);
            // The arrow stays visible while disconnected, pointing to the pairing list opened by
            // the tile.
            showDeviceDetailsArrow(true);
        }
        // Equalizer support on the app side is passed as always true, so the tile depends only on
        // the device, the connection and the device's equalizer support.
        updateTile(R.id.audio_experience, device, connected, true, socSupportsEqualizer);

        disconnectedDeviceView.setVisibility(connected ? View.GONE : View.VISIBLE);
        connectedDeviceView.setVisibility(connected ? View.VISIBLE : View.GONE);
    }

    private void updateTile(int id, BritetixDevices device, boolean connected, boolean assistSupportsEqualizer, boolean socSupportsEqualizer) {
        // The tile is visible only when all four conditions hold.
        boolean showTile = assistSupportsEqualizer
                && device != null
                && connected
                && socSupportsEqualizer;
        findViewById(id).setVisibility(showTile ? View.VISIBLE : View.GONE);
    }

    /**
     * @param shouldShow boolean
     */
    private void showDeviceDetailsArrow(boolean shouldShow) {
        findViewById(R.id.deviceDetailsRightArrow).setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    /**
     * Disables the service and opens the store page: the Play listing string for the international
     * variant, otherwise the service installation site. It then sleeps one second on the calling
     * thread, the dialog's click thread, before finishing and exiting the process.
     */
    private class GoToMarket implements Runnable {

        @Override
        public void run() {
            BritetixServiceUtils.disableService(MainActivity.this);

            final String marketUrl = AppVariant.isInternational()
                    ? getString(R.string.google_play_jabraservice)
                    : OnlineEndpoints.App.serviceInstallationSiteUrl();
            Router.open(MainActivity.this, marketUrl);

            final int waitTime = 1000;
            try {
                // An interruption only shortens the wait; finishing and exit still happen.
                Thread.sleep(waitTime);
            } catch (InterruptedException ignore) { }

            MainActivity.this.finish();
            System.exit(0); // Ensure that we kill the app this Activity was started in.
        }
    }

    /**
     * Disables the service and closes the screen without opening a store.
     */
    private class DoNotGoToMarket implements Runnable {

        @Override
        public void run() {
            BritetixServiceUtils.disableService(MainActivity.this);
            MainActivity.this.finish();
        }
    }

    /**
     * When the service version passes, "service_enabled" is set and nothing is shown. Otherwise
     * the message is the too-old or not-installed text, depending on whether the service is
     * installed, followed by a space and the market question for the Chinese or standard variant.
     */
    private void verifyBritetixServiceVersion() {
        if (VersionChecker.isBritetixServiceVersionOk(this)) {
            Preferences.setEnabled("service_enabled", true);
            return;
        }

        int startMarketResource = AppVariant.isChinese()
                ? R.string.question_open_britetix_cn_market
                : R.string.question_open_android_market;
        String incompatible = getString(startMarketResource);
        String notInstalled = getString(R.string.britetix_service_nonexistent);
        String tooOld = getString(R.string.britetix_service_too_old);
        boolean exists = VersionChecker.isBritetixServiceInstalled(this);
        showYesNoDialog((exists ? tooOld : notInstalled) + " " + incompatible);
    }

    private void showYesNoDialog(String text) {
        // Not cancelable, so the dialog closes only through yes or no, and both answers disable
        // the service and end the activity.
        new AlertDialog.Builder(this)
                .setTitle(R.string.britetix_service_required)
                .setMessage(text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        goToMarket.run();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doNotGoToMarket.run();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens the pairing list when the connection tile is tapped without a connected device.
     */
    private final View.OnClickListener mStartPairingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PairingListActivity.start(MainActivity.this);
        }
    };


    private boolean hasDeviceDetails() {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(getConnectedDeviceId());
        // Each capability check resolves the stored id again; an unknown or invalid device gives
        // false.
        return BritetixDevices.isValid(device) && device.hasDeviceDetails();
    }

    private boolean hasBatteryLevel() {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(getConnectedDeviceId());
        return BritetixDevices.isValid(device) && device.hasBatteryLevel();
    }

    private boolean hasBatteryDetails() {
        BritetixDevices device = BritetixDevices.tryObtainFromNumericId(getConnectedDeviceId());
        return BritetixDevices.isValid(device) && device.hasBatteryDetails();
    }

    private int getConnectedDeviceId() {
        // -1 when no device id has been stored yet.
        return Preferences.getInt("connected_device_id", -1);
    }

    private boolean hasHeadsetConnected() {
        return Preferences.getInt("HEADSET_WAS_CONNECTED", 0) != 0;
    }

    private boolean hasSpeakerPhoneConnected() {
        return Preferences.getInt("SPEAKERPHONE_WAS_CONNECTED", 0) != 0;
    }

}
