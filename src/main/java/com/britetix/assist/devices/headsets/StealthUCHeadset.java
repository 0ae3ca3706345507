/*
 * Describes the Stealth UC model through constructor arguments, reusing the Stealth drawables and
 * pairing key and passing one name taken from the class constant.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class StealthUCHeadset extends BritetixHeadsetWithBatteryLevelCapability {

    public StealthUCHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Stealth UC", R.string.headset_stealth_uc, R.drawable.panel_connect_stealth, R.drawable.ic_device_stealth, R.string.manual_stealth_uc_url, new String[]{StealthUCHeadset.RANDOM_BT_NAME}, "pairing_hs_stealth");
    }

    /**
     * This is a compile-time constant, so the constructor can use it even though it is declared
     * later.
     */
    private static final String RANDOM_BT_NAME = "non_discoverable_device";
}
