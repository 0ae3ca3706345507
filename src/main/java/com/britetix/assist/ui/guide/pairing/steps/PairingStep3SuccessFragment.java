/*
 * A success page that records a positive result when its views are set up. Each time it turns
 * visible after being hidden, it posts a poller to the view that checks every 200 ms whether
 * Bluetooth A2DP audio is on, and then advances to the next page. Two flags coordinate this:
 * wasVisible stops a second poller from starting during one visible period, and mVisible lets a
 * running poller stop rescheduling once the page is hidden.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import android.content.Context;
import android.media.AudioManager;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.ui.guide.pairing.PairingFragment;

public class PairingStep3SuccessFragment extends PairingFragment {
    private volatile boolean wasVisible = false;
    /**
     * Current visibility read by AudioTester on every run. Once it is false, the poller neither
     * advances nor reschedules.
     */
    private boolean mVisible = false;

    @Override protected void setupViews() {
        setResultCode(true);
    }

    @Override protected int getGuideText() {
        return getDeviceType().resPairingSuccess();
    }

    @Override protected String getHtml() {
        return getDeviceType().htmlAnimPrepare2();
    }

    @Override protected int getImageResource() {
        final BritetixDevices britetixDevice = getDeviceType();
        return BritetixDevices.isValid(britetixDevice)?britetixDevice.resDeviceImage():super.getImageResource();
    }

    @Override
    public void onPageVisibility(boolean mVisible) {
        super.onPageVisibility(mVisible);
        this.mVisible = mVisible;
        if (mVisible) {
            // Repeated visible calls without a hide in between start no second poller, so at most
            // one poll loop is started per visible period.
            if (!wasVisible) {
                wasVisible = true;
                getView().post(new AudioTester());
            }
        } else {
            // Clearing the flag lets the next showing start a fresh poller.
            if (wasVisible) {
                wasVisible = false;
            }
        }
    }

    /** Polls until Bluetooth A2DP audio is on, then moves to the next page. */
    private class AudioTester implements Runnable {
        @Override
        public void run() {
            // Checked on each run, so a poller queued before the page was hidden ends here instead
            // of advancing.
            if (mVisible) {
                try {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager.isBluetoothA2dpOn()) {
                        nextPage();
                    } else {
                        // Reposts itself on the same view, so the loop runs every 200 ms until
                        // audio is on or the page is hidden.
                        getView().postDelayed(this, 200);
                    }
                } catch (NullPointerException e) {
                    AppLog.msg("Null pointer exception");
                }
            }
        }

    }

    @Override protected boolean isNavigationRightVisible() {
        return true;
    }
}
