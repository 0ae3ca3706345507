/*
 * Base for headsets that report battery level. It passes every constructor argument unchanged to
 * BritetixHeadset and answers the three BatteryLevelCapability threshold queries from fixed
 * constants. Subclasses may override any of the three, as Elite25eHeadset does.
 */
package com.britetix.assist.devices;

import com.britetix.assist.devices.capabilities.BatteryLevelCapability;

public abstract class BritetixHeadsetWithBatteryLevelCapability extends BritetixHeadset implements BatteryLevelCapability {
    private final static int defaultGreenWhenThisPerentageOrAbove = 40;
    /**
     * The warn mark sits below the red mark. At 12 percent the level is at or below red (14) but
     * not below warn (10); at 9 both hold; at 40 or more it meets green.
     */
    private final static int defaultWarnWhenBelowThisPerentage = 10;
    private final static int defaultRedWhenThisPercentageOrBelow = 14;

    public BritetixHeadsetWithBatteryLevelCapability(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu, String productName, int deviceNameResourceId, int deviceImageResourceId, int deviceIconResourceId, int deviceManualResourceId, String[] deviceProductFamilies, String pairingExtra) {
        super(pid, hasChatLevelSupport, hasFunctionalFwu, productName, deviceNameResourceId, deviceImageResourceId, deviceIconResourceId, deviceManualResourceId, deviceProductFamilies, pairingExtra);
    }

    @Override public int warnWhenBelowThisPerentage() {
        return defaultWarnWhenBelowThisPerentage;
    }

    @Override public int redWhenThisPercentageOrBelow() {
        return defaultRedWhenThisPercentageOrBelow;
    }

    @Override public int greenWhenThisPerentageOrAbove() {
        return defaultGreenWhenThisPerentageOrAbove;
    }
}
