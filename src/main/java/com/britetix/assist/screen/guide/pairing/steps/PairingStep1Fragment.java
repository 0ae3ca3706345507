package com.britetix.assist.screen.guide.pairing.steps;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.britetix.assist.screen.guide.pairing.PairingFragment;
import com.lanvobex.jabraassist.R;

/**
 * First pairing page. It can be swiped and asks once to turn Bluetooth on.
 */
public class PairingStep1Fragment extends PairingFragment {
    private boolean bluetoothDialogShown;

    @Override
    protected boolean isSwipePossible() {
        return true;
    }

    @Override
    protected boolean isNavigationRightVisible() {
        return true;
    }

    @Override
    protected int getGuideText() {
        switch (getDeviceType()) {
        case STYLE:
            return R.string.pairing_text_s1_style;
        case CLASSIC:
        case MINI:
        case STEALTH:
        case STORM:
        case CHARLIE:
            return R.string.pairing_text_s1_classic;
        // Types not listed, including HELENA, use the generic step text.
        default:
            return R.string.pairing_text_s1_s;
        }
    }

    @Override
    protected String getHtml() {
        switch (getDeviceType()) {
        case CLASSIC:
            return "file:///android_asset/html/html/animations/Classic/headset_android/headset_android.html";
        case STYLE:
            return "file:///android_asset/html/html/animations/Style/headset_android_B/headset_android_B.html";
        case MINI:
            return "file:///android_asset/html/html/animations/Mini/Mini_android/Mini_android.html";
        case STEALTH:
            return "file:///android_asset/html/html/animations/Stealth/Sophia_android/Sophia_android.html";
        case STORM:
            return "file:///android_asset/html/html/animations/Storm/Storm_bluetooth/Storm_bluetooth.html";
        case CHARLIE:
            return "file:///android_asset/html/html/animations/Boost/Boost_android/Boost_android.html";
        }
        // Types without an animation get an empty URL.
        return "";
    }

    /**
     * Asks once to enable Bluetooth when the page becomes visible and Bluetooth is off
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // bluetoothDialogShown limits the system enable prompt to one request per instance, even
        // if the user declines and returns to the page. The pager may mark the page visible before
        // it is attached; the activity marks the first page visible again once it is.
        if (isVisibleToUser && isAdded() && !BluetoothAdapter.getDefaultAdapter().isEnabled() && !bluetoothDialogShown) {
            bluetoothDialogShown = true;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // 11256 is this fragment's request code, and any result handling must match it.
            startActivityForResult(enableBtIntent, 11256);
        }
    }
}
