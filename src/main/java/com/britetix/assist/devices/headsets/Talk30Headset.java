/*
 * Describes the Talk 30 model only through constructor arguments. It shares both the icon resource
 * and the pairing key "pairing_hs_style" with StyleHeadset, and inherits all behaviour.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class Talk30Headset extends BritetixHeadsetWithBatteryLevelCapability {

    public Talk30Headset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Talk 30", R.string.headset_talk_30, R.drawable.talk_30_main_and, R.drawable.ic_device_style, R.string.manual_talk_30_url, new String[]{"TALK 30"}, "pairing_hs_style");
    }

}
