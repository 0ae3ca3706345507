/*
 * Describes the Talk 25 model only through constructor arguments. It has its own panel drawable
 * but passes the same icon resource as MiniHeadset, and inherits all behaviour.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class Talk25Headset extends BritetixHeadsetWithBatteryLevelCapability {

    public Talk25Headset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Talk 25", R.string.headset_talk_25, R.drawable.talk_25_main, R.drawable.ic_device_mini, R.string.manual_talk_25_url, new String[]{"TALK 25"}, "pairing_hs_talk_25");
    }
}
