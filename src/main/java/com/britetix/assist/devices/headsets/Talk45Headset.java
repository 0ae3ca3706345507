/*
 * Describes the Talk 45 model only through constructor arguments. It has its own panel drawable
 * but passes the same icon resource as StealthHeadset, and inherits all behaviour.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

public final class Talk45Headset extends BritetixHeadsetWithBatteryLevelCapability {

    public Talk45Headset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Talk 45", R.string.headset_talk_45, R.drawable.talk_45_main, R.drawable.ic_device_stealth, R.string.manual_talk_45_url, new String[]{"Talk 45"}, "pairing_hs_talk_45");
    }
}
