/*
 * Converts a battery percentage into minutes left, clamping the percentage first and rounding the
 * scaled nominal time to the nearest minute.
 */
package com.britetix.assist.battery;

/**
 * Battery time remaining calculator which assumes that battery time
 * remaining is linear: TimeRemaining(x) = NominalTime * x / 100
 */
public class LinearBatteryTimeRemainingCalculator implements BatteryTimeRemainingCalculator {

    private final int nominalBatteryTimeInMinutes;

    public LinearBatteryTimeRemainingCalculator(int nominalBatteryTimeInMinutes) {
        this.nominalBatteryTimeInMinutes = nominalBatteryTimeInMinutes;
    }

    @Override
    public int timeRemaining(int batteryPercentage) {
        batteryPercentage = clampPercentage(batteryPercentage);
        // Adding 0.5 before floor rounds halves up: 250 minutes at 33% is 82.5, giving 83.
        return (int) Math.floor((nominalBatteryTimeInMinutes*batteryPercentage) / 100f + 0.5f);
    }

    /**
     * Out-of-range input is clamped, so 120 yields the full nominal time and -5 yields 0.
     */
    private static int clampPercentage(int percentage) {
        if (percentage < 0) {
            return 0;
        }

        if (percentage > 100) {
            return 100;
        }

        return percentage;
    }
}
