/*
 * Time-remaining calculator that returns zero minutes for every percentage.
 */
package com.britetix.assist.battery;

public class DummyBatteryTimeRemainingCalculator implements BatteryTimeRemainingCalculator {

    @Override
    public int timeRemaining(int batteryPercentage) {
        return 0;
    }
    
}
