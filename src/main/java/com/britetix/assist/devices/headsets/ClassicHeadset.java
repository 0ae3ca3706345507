/*
 * Classic headset model with fixed product name, resource ids, two product family names and a
 * pairing extra. It inherits the default battery thresholds; the pid and support flags come from
 * the caller.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

@SuppressWarnings("unused")
public final class ClassicHeadset extends BritetixHeadsetWithBatteryLevelCapability {
    public ClassicHeadset(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        // The arguments are positional and four of them are plain ints (name, image, icon,
        // manual), so swapping two of them still compiles but shows the wrong resource.
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Classic",
                R.string.headset_classic,
                R.drawable.panel_connect_classic,
                R.drawable.ic_device_classic,
                R.string.manual_classic_url,
                new String[]{"CLASSIC", "CHARLIE"},
                "pairing_hs_classic"
        );
    }
}
