/*
 * Hosts the firmware update wizard: one FirmwareFragment at a time fills the content frame, and
 * the activity is the FirmwareStatusListener the steps call back into. The start state in the
 * launch intent picks the first step. After that, onNext walks the fixed order search, available,
 * download, upgrade, upgrading, while onUpToDate and onFailed branch off it. Each step's overrides
 * decide the back, Next and Cancel controls, which updateFragment applies on every switch. The
 * wizard ends by setting a result code and finishing, which the caller of startForResult receives.
 */
package com.britetix.assist.screen.device.firmwareupdate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.britetix.assist.firmware.BritetixFirmware;
import com.britetix.assist.screen.MasterActivity;
import com.lanvobex.jabraassist.R;

public class FirmwareUpdateActivity extends MasterActivity implements FirmwareFragment.FirmwareStatusListener {
    /**
     * Start states accepted by startForResult; onCreate maps each to the first step shown.
     */
    public static final int FIRMWARE_INSTALL_FIRMWARE = 10001;
    public static final int FIRMWARE_SEARCH_FOR_FIRMWARE = 10002;
    public static final int FIRMWARE_UPDATE_LANGUAGE = 10003;
    public static final int FIRMWARE_UP_TO_DATE = 10004;
    /**
     * Result codes set when the wizard ends; onFailed instead uses the failing step's own error
     * code as the result.
     */
    public static final int FIRMWARE_UPGRADE_COMPLETED = 10011;
    public static final int FIRMWARE_UPGRADE_CANCELLED = 10012;
    public static final int FIRMWARE_UPGRADE_FAILED = 10013;
    public static final int FIRMWARE_UPGRADE_UP_TO_DATE = 10014;

    /**
     * Request code passed to startActivityForResult, letting the caller match the returned result
     * to this wizard.
     */
    private static final int FIRMWARE_UPGRADE = 10000;

    private static final String FIRMWARE_UPGRADE_STATE = "firmware_update_state";
    protected static final String EXTRAS_LANGUAGE_ID = "LANGUAGE_ID";

    private int deviceId;
    private FirmwareFragment currentFragment;
    private boolean deleteDownloadedFileUponCancel = false;


    /**
     * The language id is put only when non-empty, and onCreate reads it back only for the
     * FIRMWARE_UPDATE_LANGUAGE start state.
     */
    public static void startForResult(final Activity activity, final int firmwareUpgradeState, int deviceId, String languageId) {
        Intent intent = new Intent(activity, FirmwareUpdateActivity.class);
        intent.putExtra(FIRMWARE_UPGRADE_STATE, firmwareUpgradeState);
        intent.putExtra("device_id", deviceId);
        if(!TextUtils.isEmpty(languageId)) {
            intent.putExtra(EXTRAS_LANGUAGE_ID, languageId);
        }
        activity.startActivityForResult(intent, FIRMWARE_UPGRADE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set only when the activity starts at the language step and never cleared, so in that
        // flow the downloaded file is deleted when the activity finishes, not when it is
        // recreated.
        if(deleteDownloadedFileUponCancel && isFinishing()) {
            BritetixFirmware.getInstance().deleteDownloadedFile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        suppressSettingsMenu();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_update_activity);

        getSupportActionBar().setTitle(R.string.Assist_Helena_63);

        // A missing state defaults to the search step, and a missing device id to 0.
        int state = getIntent().getIntExtra(FIRMWARE_UPGRADE_STATE, FIRMWARE_SEARCH_FOR_FIRMWARE);
        deviceId = getIntent().getIntExtra("device_id", 0);
        switch (state) {
            case FIRMWARE_INSTALL_FIRMWARE:
                currentFragment = UpgradeFirmwareFragment.getInstance(deviceId);
                break;
            case FIRMWARE_SEARCH_FOR_FIRMWARE:
                currentFragment = SearchFirmwareFragment.getInstance(deviceId);
                break;
            case FIRMWARE_UPDATE_LANGUAGE:
                // The language flow skips search and availability and starts downloading at once
                // with the given language id.
                currentFragment = DownloadFirmwareFragment.getInstance(deviceId, getIntent().getStringExtra(EXTRAS_LANGUAGE_ID));
                deleteDownloadedFileUponCancel = true;
                break;
            case FIRMWARE_UP_TO_DATE:
                currentFragment = FirmwareUpToDateFragment.getInstance(deviceId);
                break;
        }
        // Recreated (e.g. rotated): the fragment manager has brought back the step that was
        // showing, so the wizard goes on there.
        if (savedInstanceState != null) {
            currentFragment = (FirmwareFragment) getSupportFragmentManager().findFragmentById(R.id.firmware_update_content_frame);
        }

        // A step that is not ready shows its explanatory toast. A ready step first handles the tap
        // in its own onNext, and only a false return makes the activity advance itself.
        findViewById(R.id.firmware_update_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment.isNextEnabled()) {
                    if (!currentFragment.onNext()) {
                        FirmwareUpdateActivity.this.onNext();
                    }
                } else {
                    Toast.makeText(FirmwareUpdateActivity.this, currentFragment.getNextNotEnabledResource(), Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.firmware_update_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel finishes with the cancelled result; in the language flow onDestroy then
                // deletes the downloaded file.
                FirmwareUpdateActivity.this.setResult(FIRMWARE_UPGRADE_CANCELLED);
                FirmwareUpdateActivity.this.finish();
            }
        });

        updateFragment(currentFragment);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored unless the current step allows it; the download and search steps keep
        // the base false, so the back key does nothing there.
        if (currentFragment != null && currentFragment.isBackEnabled()) {
            super.onBackPressed();
        }
    }

    /**
     * Every step change goes through here: it swaps the frame's content, then refreshes the home
     * button and button bar from the new step's overrides.
     */
    private void updateFragment(FirmwareFragment fragment) {
        currentFragment = fragment;

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.firmware_update_content_frame, fragment);
        // Committing with possible state loss keeps a step change that comes from a delayed or
        // background callback after the state is saved from throwing.
        transaction.commitAllowingStateLoss();

        updateHomeButton(fragment.isBackEnabled());
        updateNavigationView(fragment.hasNextButton(), fragment.hasCancelButton(), fragment.getNextResource());
    }

    protected void updateNavigationView(boolean shouldShowNext, boolean shouldShowCancel, int nextResourceId) {
        // The bar holding both buttons is hidden only when neither button is shown; a -1 resource
        // leaves the Next label from the previous step in place.
        findViewById(R.id.firmware_update_ok_cancel_view).setVisibility(shouldShowCancel || shouldShowNext ? View.VISIBLE : View.GONE);

        TextView nextTextView = (TextView) findViewById(R.id.firmware_update_next);
        nextTextView.setVisibility(shouldShowNext ? View.VISIBLE : View.GONE);
        if (nextResourceId != -1) {
            nextTextView.setText(nextResourceId);
        }
        findViewById(R.id.firmware_update_cancel).setVisibility(shouldShowCancel ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onNext() {
        if (currentFragment instanceof SearchFirmwareFragment) {
            currentFragment = FirmwareAvailableFragment.getInstance(deviceId);
            updateFragment(currentFragment);
        } else if (currentFragment instanceof FirmwareAvailableFragment) {
            currentFragment = DownloadFirmwareFragment.getInstance(deviceId, null);
            updateFragment(currentFragment);
        } else if (currentFragment instanceof DownloadFirmwareFragment) {
            currentFragment = UpgradeFirmwareFragment.getInstance(deviceId);
            updateFragment(currentFragment);
        } else if (currentFragment instanceof UpgradeFirmwareFragment) {
            currentFragment = UpgradingFirmwareFragment.getInstance(deviceId);
            updateFragment(currentFragment);
        } else if (currentFragment instanceof UpgradingFirmwareFragment) {
            setResult(FIRMWARE_UPGRADE_COMPLETED);
            finish();
        } else if (currentFragment instanceof FirmwareUpToDateFragment) {
            setResult(FIRMWARE_UPGRADE_UP_TO_DATE);
            finish();
        }
    }

    @Override
    public void onFailed(int errorCode) {
        // The step's error code becomes the activity result as is, so callers receive it alongside
        // the FIRMWARE_UPGRADE_* values.
        setResult(errorCode);
        finish();
    }

    @Override
    public void onUpToDate() {
        // Reached from the search step when both versions match; it replaces the current step
        // outside onNext's order.
        currentFragment = FirmwareUpToDateFragment.getInstance(deviceId);
        updateFragment(currentFragment);
    }

}
