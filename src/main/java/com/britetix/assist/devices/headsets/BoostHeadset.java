/*
 * Boost headset model that fixes its product name, resource ids, product family and pairing extra,
 * and inherits the default battery thresholds. The pid and both support flags come from the
 * caller.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.lanvobex.jabraassist.R;

@SuppressWarnings("unused")
public final class BoostHeadset extends BritetixHeadsetWithBatteryLevelCapability {
    public BoostHeadset(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Boost",
                R.string.headset_charlie,
                R.drawable.panel_connect_boost,
                R.drawable.ic_device_boost,
                R.string.manual_boost_url,
                new String[]{"BOOST"},
                "pairing_hs_charlie"
        );
    }
}
