/*
 * Hosts the device-pairing guide and chooses between an NFC flow and a Bluetooth flow.
 * startForResult packs the device numeric id, the guide id and an NFC flag into the intent. The
 * flag is true only when the caller asks for NFC and the phone reports NFC available. setUpViews
 * reads the flag back. NFC gives a single PairingNFCFragment that gets the intent extras.
 * Otherwise the pager gets a device-specific first step followed by PairingBluetoothFragment.
 * Cancelling a Bluetooth-enable request closes the activity with a false result.
 */
package com.britetix.assist.ui.guide.pairing;

import android.app.Activity;
import android.content.Intent;

import com.britetix.assist.app.ScreenId;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.nfc.PhoneNfcFeature;
import com.britetix.assist.ui.guide.GuideFragment;
import com.britetix.assist.ui.guide.GuideFragmentActivity;
import com.britetix.assist.ui.guide.pairing.steps.PairingBluetoothFragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingNFCFragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.lanvobex.jabraassist.R;

import java.util.ArrayList;

public final class PairingActivity extends GuideFragmentActivity {

    /**
     * Request code for the Bluetooth-enable result; onActivityResult treats a cancelled result
     * with this code as giving up on pairing.
     */
    public static final int REQUEST_ENABLE_BT = 11256;

    public static void startForResult(Activity parent, BritetixDevices deviceType, int guideId, boolean supportNFC) {
        Intent intent = new Intent(parent.getApplicationContext(), PairingActivity.class);
        if (deviceType != null) {
            // device_id is left out for a null device, so code reading it must provide a default.
            intent.putExtra("device_id", deviceType.numericId());
        }
        intent.putExtra("guide_id", guideId);
        // Both conditions must hold, e.g. a device that supports NFC on a phone without NFC still
        // gets the Bluetooth flow.
        intent.putExtra("guide_nfc", supportNFC && PhoneNfcFeature.isNfcAvailable(parent.getApplicationContext()));

        // PairingListActivity.onActivityResult checks for request code 1 before it acts on result
        // codes.
        parent.startActivityForResult(intent, 1);
    }

    @Override
    protected ScreenId setUpViews() {
        ScreenId screenId;
        int titleId;
        ArrayList<GuideFragment> fragments = new ArrayList<>();

        if (isNFCAvailable()) {
            titleId = R.string.Assist_Helena_18;
            PairingNFCFragment pairingNFCFragment = new PairingNFCFragment();
            // Passes the whole launch extras along, so the NFC page can read device_id and
            // guide_id itself.
            pairingNFCFragment.setArguments(getIntent().getExtras());
            fragments.add(pairingNFCFragment);
            screenId = ScreenId.DEVICE_PAIRING_NFC;
        } else {
            titleId = R.string.panel_connect_title;
            // The order matters: the device-specific first step comes before the Bluetooth page.
            fragments.add(getPairingStep1Fragment());
            fragments.add(new PairingBluetoothFragment());
            screenId = ScreenId.DEVICE_PAIRING_BT;
        }

        mPairingPagerAdapter.replaceFragments(fragments);

        // The title follows the chosen flow, set after the pager has its pages.
        setActionBarTitle(titleId);
        return screenId;
    }

    protected PairingStep1Fragment getPairingStep1Fragment() {
        // guide_id holds the device-name resource id that callers pass, e.g.
        // deviceType.resDeviceName() from PairingListActivity.
        int guideId = getIntent().getIntExtra("guide_id", -1);
        BritetixDevices deviceType = BritetixDevices.tryObtainFromDeviceNameResource(getApplicationContext(), guideId);

        // A valid device supplies its own first step; otherwise the generic PairingStep1Fragment
        // is used.
        if (BritetixDevices.isValid(deviceType)) {
            return deviceType.device().pairingStep1Fragment();
        }

        return new PairingStep1Fragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case REQUEST_ENABLE_BT:
                // Only a cancellation acts here; any other result for this request leaves the
                // guide open.
                if (resultCode == Activity.RESULT_CANCELED) {
                    setResultCode(false);
                    finish();
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean isNFCAvailable() {
        // Defaults to false, so an intent built without startForResult falls back to the Bluetooth
        // flow.
        return getIntent().getBooleanExtra("guide_nfc", false);
    }
}
