/*
 * Describes the Stealth model only through constructor arguments. It passes two mixed-case name
 * strings, the second lacking the final letter, plus a display name, resource IDs and a pairing
 * key, and inherits all behaviour.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class StealthHeadset extends BritetixHeadsetWithBatteryLevelCapability {

    public StealthHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Stealth", R.string.headset_stealth, R.drawable.panel_connect_stealth, R.drawable.ic_device_stealth, R.string.manual_stealth_url, new String[]{"Stealth", "Stealt"}, "pairing_hs_stealth");
    }
}
