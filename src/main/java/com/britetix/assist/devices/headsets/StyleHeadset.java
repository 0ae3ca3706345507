/*
 * Describes the Style model only through constructor arguments: a display name, resource IDs, one
 * mixed-case name string and a pairing key, with all behaviour inherited from the base class.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class StyleHeadset extends BritetixHeadsetWithBatteryLevelCapability {

    public StyleHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Style", R.string.headset_style, R.drawable.panel_connect_style, R.drawable.ic_device_style, R.string.manual_style_url, new String[]{"Style"}, "pairing_hs_style");
    }

}
