package com.britetix.assist.devices.capabilities;

public interface BatteryLevelCapability {
    /**
     * Warn the user the headset is low on batteries when battery level is below this value.
     *
     * @return minimum percentage before low batteries are indicated
     */
    int warnWhenBelowThisPerentage();

    /**
     * Inclusive red threshold, in percent.
     */
    int redWhenThisPercentageOrBelow();

    /**
     * Inclusive green threshold, in percent.
     */
    int greenWhenThisPerentageOrAbove();
}
