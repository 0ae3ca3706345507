/*
 * Describes the Mini model only through constructor arguments: a display name, resource IDs, one
 * name string and a pairing key, with all behaviour inherited from the base class.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class MiniHeadset extends BritetixHeadsetWithBatteryLevelCapability {

    public MiniHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Mini", R.string.headset_mini, R.drawable.panel_connect_mini, R.drawable.ic_device_mini, R.string.manual_mini_url, new String[]{"MINI"}, "pairing_hs_mini");
    }
}
