/*
 * Describes the Steel model: fixed display data and two name strings go to the base class, and the
 * model declares NFC pairing and USB firmware update capabilities without adding members for them
 * here. Its only override supplies a model-specific first pairing step.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.NfcPairingCapability;
import com.britetix.assist.devices.capabilities.UsbFirmwareUpdateCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1SteelFragment;
import com.lanvobex.jabraassist.R;

public final class SteelHeadset extends BritetixHeadsetWithBatteryLevelCapability implements NfcPairingCapability, UsbFirmwareUpdateCapability {

    public SteelHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Steel", R.string.headset_mason, R.drawable.panel_connect_steel, R.drawable.ic_device_steel, R.string.manual_steel_url, new String[]{"STEEL", "MASON"}, "pairing_hs_mason");
    }

    @Override
    public PairingStep1Fragment pairingStep1Fragment() {
        // Returns a new fragment on each call, so each pairing flow gets its own instance.
        return new PairingStep1SteelFragment();
    }

}
