/*
 * Hosts the firmware update wizard in a single content frame and swaps FirmwareFragment steps
 * through updateFragment, which also sets up the home button and the next/cancel bar from each
 * step's hooks. Launchers start it for result with the device id and, optionally, a search flag or
 * a hex language code. onCreate uses these extras to choose between the search step and the
 * upgrading step. Steps report back through the listener methods, which either replace the step or
 * set a result code and finish. A firmware module observer is registered while the activity is
 * resumed.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.ActivityBase;
import com.britetix.assist.ui.start.FirmwareUpdateDialogController;
import com.britetix.assist.util.Action;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.Text;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.ActivityWatcher;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

/**
 * Activity handling the update process for britetix devices.
 */

public final class FirmwareUpdateActivity extends ActivityBase implements FirmwareFragment.FirmwareStatusListener {

    /**
     * Key for the hex culture code, read by getLanguageFromIntent and written by
     * DownloadFirmwareFragment.create.
     */
    protected static final String EXTRAS_LANGUAGE_ID = "LANGUAGE_ID";
    private static final String TAG = "FirmwareUpdateActivity";

    /**
     * Request code used when starting this activity.
     */
    private static final int FIRMWARE_UPGRADE = 10000;
    /**
     * The launchers here all use FIRMWARE_UPGRADE as the request code.
     */
    public static final int FIRMWARE_INSTALL_FIRMWARE = 10001;
    public static final int FIRMWARE_SEARCH_FOR_FIRMWARE = 10002;
    public static final int FIRMWARE_UPDATE_LANGUAGE = 10003;
    public static final int FIRMWARE_UP_TO_DATE = 10004;

    /**
     * When an upgrade has finished this result code is issued.
     */
    public static final int FIRMWARE_UPGRADE_COMPLETED = 10011;
    /**
     * Result code when the user cancels.
     */
    public static final int FIRMWARE_UPGRADE_CANCELLED = 10012;
    /**
     * Result code for a failed upgrade.
     */
    public static final int FIRMWARE_UPGRADE_FAILED = 10013;
    /**
     * Result code when the device firmware is already up to date.
     */
    public static final int FIRMWARE_UPGRADE_UP_TO_DATE = 10014;
    /**
     * Result code when flashing of the firmware has begun.
     */
    public static final int FIRMWARE_FLASHING_BEGAN = 10015;
    private TypedObserver<AvailableFirmwareUpdate> firmwareUpdateObserver;
    private FirmwareFragment currentFragment;
    /**
     * Empty until the firmware module reports; each observer update replaces it.
     */
    private Maybe<AvailableFirmwareUpdate> firmwareUpdate = new Maybe<>();

    /**
     * The device id that we search for firmware updates for.
     */
    public int deviceId;

    public static void startFWU(final Activity activity, final BritetixDevices device) {
        start(activity, device, false);
    }

    public static void startFWUWithSearch(final Activity activity, final BritetixDevices device) {
        start(activity, device, true);
    }

    /**
     * The search flag is added only when it is true. An absent flag reads as false in
     * determineState, which gives the same result.
     */
    private static void start(final Activity activity, final BritetixDevices device, final boolean shouldStartWithSearch) {
        Intent openIntent = new Intent(activity, FirmwareUpdateActivity.class);
        openIntent.putExtra("device_id", device.numericId());
        if (shouldStartWithSearch) {
            openIntent.putExtra("should_start_with_search", true);
        }
        // The caller's onActivityResult receives the code set by setResult below. When finish runs
        // without setResult, as in the dialog paths, Android delivers RESULT_CANCELED instead.
        activity.startActivityForResult(openIntent, FIRMWARE_UPGRADE);
    }

    /**
     * Sets no search flag, so determineState returns AVAILABLE_FIRMWARE_UPGRADE and onCreate goes
     * straight to the upgrading step with this language.
     */
    public static void startLanguageChange(final Activity activity, final BritetixDevices device, final FirmwareLanguage language) {
        Intent openIntent = new Intent(activity, FirmwareUpdateActivity.class);
        openIntent.putExtra("device_id", device.numericId());
        openIntent.putExtra(EXTRAS_LANGUAGE_ID, language.cultureCodeAsHex());
        activity.startActivityForResult(openIntent, FIRMWARE_UPGRADE);
    }

    /**
     * Starts from UNKNOWN and parses only a non-blank extra. Any result that fails isValid comes
     * back as an empty Maybe, so callers handle only "language present" or "none".
     */
    private Maybe<FirmwareLanguage> getLanguageFromIntent() {
        FirmwareLanguage language = FirmwareLanguage.UNKNOWN;
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            Bundle extras = getIntent().getExtras();
            String hexLanguageString = extras.getString(EXTRAS_LANGUAGE_ID);
            if (!Text.isBlankOrNull(hexLanguageString)) {
                language = FirmwareLanguage.fromCultureCodeAsHex(hexLanguageString);
            }
        }
        return language.isValid() ? new Maybe<>(language) : new Maybe<FirmwareLanguage>();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update_activity);
        // A missing extra falls back to the id of BritetixDevices.NONE. The device looked up from it
        // is not checked here.
        deviceId = getIntent().getIntExtra("device_id", BritetixDevices.NONE.numericId());
        // Used only to build the search step below.
        BritetixDevices currentDevice = BritetixDevices.tryObtainFromNumericId(deviceId);
        setActionBarTitle(R.string.Assist_Helena_63);
        firmwareUpdateObserver = createFirmwareUpdateObserver();
        // Registered here, unregistered in onPause and registered again in onResume.
        FirmwareModule.instance().registerFirmwareUpdateObserver(firmwareUpdateObserver);

        // Listeners are attached before the first updateFragment call, so the bar is set up before
        // any step can react to clicks.
        setupNavigationButtons();
        State state = determineState();
        if (savedInstanceState != null) {
            // Recreated (e.g. rotated): the fragment manager has brought back the step that was
            // showing, so the wizard goes on there instead of searching or flashing again.
            currentFragment = (FirmwareFragment) getSupportFragmentManager().findFragmentById(R.id.firmware_update_content_frame);
        } else if (state.equals(State.SEARCH_FIRMWARE_UPGRADE)) {
            // triggerSearch also asks the device for its firmware info as a side effect.
            currentFragment = SearchFirmwareFragment.triggerSearch(currentDevice);
        } else {
            currentFragment = UpgradingFirmwareFragment.create(deviceId, getLanguageFromIntent());
        }
        // On recreation this commits the restored step again, and it refreshes the navigation bar
        // from that step.
        updateFragment(currentFragment);
    }

    private void setupNavigationButtons() {
        findViewById(R.id.firmware_update_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A step that returns false here must also override getNextNotEnabledResource,
                // because the base value -1 is not a string resource the toast can show.
                if (currentFragment.isNextEnabled()) {
                    // Only treat it as a next button press if the current fragment does not consume it
                    if (!currentFragment.onNext()) {
                        onNext();
                    }
                } else {
                    Toast.makeText(FirmwareUpdateActivity.this, currentFragment.getNextNotEnabledResource(), Toast.LENGTH_LONG).show();
                }
            }
        });
        findViewById(R.id.firmware_update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Cancel always ends the wizard with FIRMWARE_UPGRADE_CANCELLED, whatever the
                // current step.
                setResult(FIRMWARE_UPGRADE_CANCELLED);
                finish();
            }
        });
    }

    /**
     * Only ever returns SEARCH_FIRMWARE_UPGRADE or AVAILABLE_FIRMWARE_UPGRADE. A missing intent,
     * missing extras or a false flag all give AVAILABLE.
     */
    private State determineState() {
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            Bundle extras = getIntent().getExtras();
            boolean searchForUpdate = extras.getBoolean("should_start_with_search");
            if (searchForUpdate) {
                return State.SEARCH_FIRMWARE_UPGRADE;
            }
        }
        return State.AVAILABLE_FIRMWARE_UPGRADE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with fwuActivityStopped in onStop.
        ActivityWatcher.fwuActivityResumed();

        FirmwareModule.instance().registerFirmwareUpdateObserver(firmwareUpdateObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityWatcher.fwuActivityStopped();
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the activity is paused the observer receives no updates. onResume registers it
        // again.
        FirmwareModule.instance().unregisterFirmwareUpdateObserver(firmwareUpdateObserver);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored when there is no step or the step disables back, so the user cannot
        // leave mid-step this way.
        if (currentFragment != null && currentFragment.isBackEnabled()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onNext() {
        // Acts on the type of the current step. Steps of any other type, such as the download
        // step, make next do nothing here.
        if (currentFragment instanceof SearchFirmwareFragment) {
            showFirmwareUpdateDialog();
        } else if (currentFragment instanceof UpgradingFirmwareFragment) {
            setResult(FIRMWARE_UPGRADE_COMPLETED);
            finish();
        } else if (currentFragment instanceof FirmwareUpToDateFragment) {
            setResult(FIRMWARE_UPGRADE_UP_TO_DATE);
            finish();
        }
    }

    /**
     * Accepting the dialog opens the upgrading step only while the headset is connected, and
     * otherwise finishes. The second callback finishes as well. Neither path sets a result, so the
     * caller sees RESULT_CANCELED.
     */
    private void showFirmwareUpdateDialog() {
        FirmwareUpdateDialogController firmwareDialog = new FirmwareUpdateDialogController();
        final BritetixDevices currentDevice = BritetixDevices.tryObtainFromNumericId(deviceId);
        firmwareDialog.showAvailableUpdateDialog(this, currentDevice, new Action() {
            @Override
            public void invoke() {
                if (HeadsetStatus.getInstance().isConnected()) {
                    currentFragment = UpgradingFirmwareFragment.create(deviceId, getLanguageFromIntent());
                    updateFragment(currentFragment);
                } else {
                    finish();
                }
            }
        }, new Maybe<>(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }));
    }

    /**
     * When there was a problem with the upgrade this sets the return code and finishes.
     *
     * @param errorCode the error code that sets the result code for this activity.
     */
    @Override
    public void onFailed(final int errorCode) {
        // The step's error code becomes the activity result unchanged, so a step passing
        // FIRMWARE_UPGRADE_FAILED (10013) delivers exactly 10013.
        setResult(errorCode);
        finish();
    }

    @Override
    public void onUpToDate() {
        // Replaces the search step with the up-to-date step, which then handles next through
        // onNext.
        currentFragment = FirmwareUpToDateFragment.create(deviceId);
        updateFragment(currentFragment);
    }

    @Override
    public void onFirmwareBeganFlashing() {
        // Finishes right away with FIRMWARE_FLASHING_BEGAN, so the caller sees this result code
        // rather than FIRMWARE_UPGRADE_COMPLETED.
        setResult(FIRMWARE_FLASHING_BEGAN);
        finish();
    }

    /**
     * Load the right fragment in the FrameLayout.
     *
     * @param currentFragment the new fragment to show.
     */
    private void updateFragment(final FirmwareFragment currentFragment) {
        // The parameter shadows the field, so the field is set explicitly. Click handlers and
        // onBackPressed then see the new step.
        this.currentFragment = currentFragment;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The commit is skipped once the fragment manager is destroyed, but the navigation bar is
        // still updated below. commitAllowingStateLoss avoids an exception when a callback arrives
        // after onSaveInstanceState, at the cost of the change possibly being lost on restore.
        if (!fragmentManager.isDestroyed()) {
            fragmentManager.beginTransaction()
                    .replace(R.id.firmware_update_content_frame, currentFragment)
                    .commitAllowingStateLoss();
        }
        updateHomeButton(currentFragment.isBackEnabled());
        updateNavigationView(currentFragment.hasNextButton(), currentFragment.hasCancelButton(), currentFragment.getNextResource());
    }

    /**
     * For example, the up-to-date step passes true, false and dialog_ok, so the container shows,
     * next reads OK and cancel is gone. With both flags false the whole container is hidden.
     */
    protected void updateNavigationView(final boolean hasNextButton, final boolean hasCancelButton, final int nextResource) {
        //hide/show container
        findViewById(R.id.firmware_update_ok_cancel_view).setVisibility(hasNextButton || hasCancelButton ? View.VISIBLE : View.GONE);
        // Set visibility state
        TextView nextButton = (TextView) findViewById(R.id.firmware_update_next);
        nextButton.setVisibility(hasNextButton ? View.VISIBLE : View.GONE);
        if (nextResource != -1) {
            nextButton.setText(nextResource);
        }
        findViewById(R.id.firmware_update_cancel).setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);
    }

    /**
     * determineState produces only the first two values.
     */
    public enum State {
        SEARCH_FIRMWARE_UPGRADE, AVAILABLE_FIRMWARE_UPGRADE, INSTALL_DOWNLOADED_FIRMWARE_UPGRADE,
        DOWNLOAD_FIRMWARE_UPGRADE, DOWNLOADING_FIRMWARE_UPGRADE
    }

    private TypedObserver<AvailableFirmwareUpdate> createFirmwareUpdateObserver() {
        return new TypedObserver<AvailableFirmwareUpdate>() {
            @Override
            public void update(final Maybe<AvailableFirmwareUpdate> value) {
                firmwareUpdate = value;
            }
        };
    }

}
