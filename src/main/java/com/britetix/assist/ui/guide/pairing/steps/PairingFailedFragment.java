/*
 * The page shown after a failed pairing attempt. It offers retry and manual options, and remembers
 * which pairing method a retry should launch. The Bluetooth and NFC steps build it through
 * initialize, which stores that method id in the fragment arguments, and getRetryPairingMethod
 * reads it back.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import android.os.Bundle;

import androidx.annotation.DrawableRes;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;

public class PairingFailedFragment extends PairingFragment {

    private static final String TAG                = PairingFailedFragment.class.getSimpleName();
    private static final String RETRY_LAUNCH_DEVICE_KEY = "retryLaunchDeviceKey";

    /**
     * Use this instead of the constructor. The id travels in the arguments Bundle, which the
     * framework keeps when it recreates the fragment.
     */
    public static PairingFailedFragment initialize(int launchDeviceId) {
        PairingFailedFragment fragment = new PairingFailedFragment();
        Bundle args = new Bundle();
        args.putInt(RETRY_LAUNCH_DEVICE_KEY, launchDeviceId);
        fragment.setArguments(args);
        Logg.d(TAG, "Retry device: " + launchDeviceId);
        return fragment;
    }

    @Override
    protected void setupViews() {
        // Sets the step's result code to true as soon as the views are set up.
        setResultCode(true);
    }

    @Override
    protected String getHtml() {
	    return getDeviceType().htmlAnimFailure();
    }

    @Override
    protected @DrawableRes int getImageResource() {
        BritetixDevices currentDevice = getDeviceType();
        return BritetixDevices.isValid(currentDevice) ? currentDevice.resDeviceImage() : super.getImageResource();
    }

    @Override
    public int getRetryPairingMethod() {
        // Without arguments, or without the key, the parent's default retry method is used.
        if (getArguments() != null && getArguments().containsKey(RETRY_LAUNCH_DEVICE_KEY)) {
            return getArguments().getInt(RETRY_LAUNCH_DEVICE_KEY);
        } else {
            return super.getRetryPairingMethod();
        }
    }

    @Override
    protected int getGuideText() {
        return R.string.pairing_text_s3e;
    }

    @Override
    protected boolean isRetryAndManualVisible() {
        return true;
    }
}
