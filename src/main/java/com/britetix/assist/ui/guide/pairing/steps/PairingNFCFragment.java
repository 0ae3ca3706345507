/*
 * NFC pairing step. If the device type lacks NFC, or the user declines to enable it, the guide
 * closes and asks the caller to start Bluetooth pairing instead. Otherwise a 60 s timeout starts
 * and the page waits for HeadsetStatus to report a primary connection. The first of the connection
 * report or the timeout decides between the success pages and the failure page. onStop cancels the
 * pending timeout and the listener, and onStart sets them up again.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.nfc.PhoneNfcFeature;
import com.britetix.assist.ui.Router;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.guide.pairing.PairingActivity;
import com.britetix.assist.ui.guide.pairing.PairingFragment;
import com.britetix.assist.ui.guide.pairing.PairingListActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

public class PairingNFCFragment extends PairingFragment implements HeadsetStatus.HeadsetStatusListener {

    private static final String TAG = "PairingNFCFragment";
    /**
     * A handler is created together with the listener registration. The timeout runnable and
     * onStop drop it, and onSuccess drops it once onReceive has unregistered, so a later
     * startPairingTimeout creates a fresh one and registers again.
     */
    private Handler mPairingTimeoutHandler;

    /**
     * Timeout in milliseconds (60 s), restarted in full on every onStart while NFC is enabled.
     */
    private static final long SEARCH_DELAY = 60000;
    private @DrawableRes int mImageResource;
    private @StringRes int mGuideTextResource;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BritetixDevices currentDevice = getDeviceType();

        if (currentDevice.supportsNFC()) {
            mImageResource = currentDevice.resNfcPrepareImage();
            mGuideTextResource = currentDevice.resNfcPrepareText();
        } else {
            // The image and text stay at 0 here because the activity is already finishing.
            launchBluetoothPairing();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // After the fallback in onCreate the activity is finishing, so neither the dialog nor the
        // timeout is started.
        if (getActivity().isFinishing()) {
            return;
        }
        // No timeout runs while the dialog is up. After the user returns from NFC settings,
        // onStart runs again and checks NFC once more.
        if (!PhoneNfcFeature.isNfcEnabled(getActivity().getApplicationContext())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.connect_nfc_enable_dialog_title_a)
                    .setMessage(R.string.connect_nfc_enable_dialog_body_a)
                    .setPositiveButton(R.string.connect_nfc_enable_dialog_yes_a, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Router.gotoNfcSettings(getActivity());
                            dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.connect_nfc_enable_dialog_no_a, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchBluetoothPairing();
                        dialog.cancel();
                    }
                })
                .show();
        } else {
            startPairingTimeout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels the timeout and the listener while the page is stopped, so neither can act on a
        // hidden page.
        if (mPairingTimeoutHandler != null) {
            mPairingTimeoutHandler.removeCallbacks(mPairingTimeoutRunnable);
            mPairingTimeoutHandler = null;
            HeadsetStatus.getInstance().unregisterListener(this);
        }
    }

    @Override
    public void onReceive(int type, String data) {
        Logg.d(TAG, "onReceive(" + type + ", " + data + ")");
        // Only type TYPE_CONNECTION_PRIMARY with data "connected" ends the step.
        if (type == ServiceModule.TYPE_CONNECTION_PRIMARY
                && "connected".equals(data)) {
            HeadsetStatus.getInstance().unregisterListener(this);
            onSuccess();
        }
    }

    @Override
    protected @DrawableRes
    int getImageResource() {
        return mImageResource;
    }

    @Override
    protected @StringRes int getGuideText() {
        return mGuideTextResource;
    }

    /** Pairing & Timeout */
    private final Runnable mPairingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            HeadsetStatus.getInstance().unregisterListener(PairingNFCFragment.this);
            mPairingTimeoutHandler = null;
            onFailure();
        }
    };

    private void startPairingTimeout() {
        // The listener is registered only along with a new handler. Later calls just restart
        // the 60 s countdown, so repeated onStart calls never register twice.
        if (mPairingTimeoutHandler == null) {
            // A Handler created with no arguments binds to the calling thread's looper, which for
            // onStart is the main thread.
            mPairingTimeoutHandler = new Handler();
            HeadsetStatus.getInstance().registerListener(this);
        } else {
            mPairingTimeoutHandler.removeCallbacks(mPairingTimeoutRunnable);
        }
        // Start timing here in case of no bluetooth device found
        mPairingTimeoutHandler.postDelayed(mPairingTimeoutRunnable, SEARCH_DELAY);
    }

    private void launchBluetoothPairing() {
        setResultCode(false);
        Intent returnIntent = new Intent();
        returnIntent.putExtra("device_id", getDeviceType().numericId());
        // The caller receives result LAUNCH_BLUETOOTH_PAIRING and the device's numeric id under "device_id".
        getActivity().setResult(PairingListActivity.LAUNCH_BLUETOOTH_PAIRING, returnIntent);
        getActivity().finish();
    }

    /**
     * Cancels the pending timeout first so that failure cannot also be reported. ECLIPSE and STEEL
     * skip the step 3 and step 4 success pages and go straight to the blank page, which finishes
     * with result 1.
     */
    private void onSuccess() {
        if (mPairingTimeoutHandler != null) {
            mPairingTimeoutHandler.removeCallbacks(mPairingTimeoutRunnable);
        }
        mPairingTimeoutHandler = null;
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checks again, because the fragment may have detached between posting and
                    // running.
                    if (getActivity() != null) {
                        switch (getDeviceType()) {
                            case ECLIPSE:
                            case STEEL:
                                break;
                            default:
                                ((PairingActivity)getActivity()).addNewFragment(new PairingStep3SuccessFragment());
                                ((PairingActivity)getActivity()).addNewFragment(new PairingStep4SuccessFragment());
                                break;
                        }
                        ((GuideFragmentActivity) getActivity()).addNewFragment(new PairingBlankFragment());
                        nextPage();
                    }
                }
            });
        }
    }

    /**
     * The failure page gets LAUNCH_NFC_PAIRING from this class's getRetryPairingMethod, so a retry
     * comes back to NFC pairing.
     */
    private void onFailure() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        ((PairingActivity)getActivity()).
                            addNewFragment(PairingFailedFragment.initialize(getRetryPairingMethod()));
                        nextPage();
                    }
                }
            });
        }
    }

    @Override
    public int getRetryPairingMethod() {
        return PairingListActivity.LAUNCH_NFC_PAIRING;
    }
}
