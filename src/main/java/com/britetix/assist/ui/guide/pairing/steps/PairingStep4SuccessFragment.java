/*
 * The last success page. It records a positive result on setup, and when it turns visible with
 * Bluetooth A2DP audio already on it schedules a move to the next page after 7 seconds. Every
 * visibility change first cancels any pending move, so hiding and reshowing the page restarts the
 * full delay. If audio is not on at the moment the page is shown, nothing is scheduled and the
 * user moves on with the buttons.
 */
package com.britetix.assist.ui.guide.pairing.steps;

import android.content.Context;
import android.media.AudioManager;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;

public class PairingStep4SuccessFragment extends PairingFragment {

    private volatile boolean wasVisible = false;
    /**
     * The scheduled move, if any, kept so a later visibility change can remove it from the view's
     * queue.
     */
    private Runnable pendingNextPage;

    @Override protected void setupViews() {
        setResultCode(true);
    }


    /**
     * The parameter shadows the field and holds the current visibility. The field is set through
     * this so the delayed runnable can read it later.
     */
    @Override
    public void onPageVisibility(boolean wasVisible) {
        super.onPageVisibility(wasVisible);
        this.wasVisible = wasVisible;
        // Cancelling before anything else means at most one delayed move is pending, and a hidden
        // page never keeps one queued.
        if (pendingNextPage != null && getView() != null) {
            getView().removeCallbacks(pendingNextPage);
        }
        pendingNextPage = null;
        if (wasVisible) {
            AudioManager audioManager = (AudioManager) getActivity()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Audio is checked only at this moment. If A2DP turns on later while the page stays
            // visible, no move is scheduled until the next visibility change.
            if (audioManager.isBluetoothA2dpOn() && getView() != null) {
                getView().postDelayed(pendingNextPage = new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field, not the parameter, so the move happens only if the page
                        // is still visible when the 7000 ms delay ends.
                        if (PairingStep4SuccessFragment.this.wasVisible) {
                            nextPage();
                        }
                    }
                }, 7000);
            }
        }
    }

    @Override protected String getHtml() {
        return getDeviceType().htmlAnimSuccess();
    }

    @Override protected int getImageResource() {
        final BritetixDevices britetixDevice = getDeviceType();
        return BritetixDevices.isValid(britetixDevice)?britetixDevice.resDeviceImage():super.getImageResource();
    }

    @Override protected int getGuideText() {
        return R.string.pairing_text_s3;
    }

    @Override protected boolean isNavigationLeftVisible() {
        return true;
    }

    @Override protected boolean isSwipePossible() {
        return true;
    }

    @Override protected boolean isNavigationRightVisible() {
        return true;
    }
}
