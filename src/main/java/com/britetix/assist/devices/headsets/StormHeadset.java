/*
 * Describes the Storm model only through constructor arguments: a display name, resource IDs, one
 * mixed-case name string and a pairing key, with all behaviour inherited from the base class.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class StormHeadset extends BritetixHeadsetWithBatteryLevelCapability {

    public StormHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Storm", R.string.headset_storm, R.drawable.panel_connect_storm, R.drawable.ic_device_storm, R.string.manual_storm_url, new String[]{"Storm"}, "pairing_hs_storm");
    }
}
