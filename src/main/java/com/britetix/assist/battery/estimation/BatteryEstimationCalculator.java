package com.britetix.assist.battery.estimation;

public class BatteryEstimationCalculator {

    /**
     * Calculates the battery estimation as follows:
     *
     * <p>Iterate all intervals up to the interval the battery level reading falls into. Sum all interval durations (missing ones count
     * as zero). Times by the number of possible intervals, then divide by the number of intervals iterated. Then subtract
     * interval * estimation / number of intervals from the result.
     * <p>
     * Returns zero if the battery level is zero.
     *
     * @param batteryLevel            The current battery level from 0-100 (inclusive).
     * @param intervalDurationsMillis Durations of battery usage in milliseconds.
     * @return The calculated battery estimation in milliseconds.
     */
    public static long calculateEstimationWithIntervalDurations(float batteryLevel, Long[] intervalDurationsMillis) {
        // Rejects levels outside 0 to 100 before the array is indexed.
        if (batteryLevel < 0 || batteryLevel > 100) {
            throw new IllegalArgumentException("Battery level must be between 0-100 (inclusive) but was: "+batteryLevel);
        }

        if (batteryLevel == 0) {
            return 0;
        }

        final int interval = BatteryEstimationUpdatesCollector.determineInterval(batteryLevel);
        final int totalNumberOfIntervals = intervalDurationsMillis.length;

        // Iterate all previous intervals
        int count = 0;
        long sum = 0;
        // Visits indexes 0 to interval - 1, but always at least index 0, so interval 0 and
        // interval 1 both count one entry. The array needs at least that many entries. Null
        // durations add nothing but are still counted.
        for (int i = 0, len = Math.max(0, interval - 1); i <= len; i++) {
            final Long duration = intervalDurationsMillis[i];
            if (duration != null) {
                sum += duration;
            }

            ++count;
        }

        if (count == 0) {
            return 0;
        }

        // Example with 4 intervals, current interval 2 and durations 10 and 20: sum 30, estimation
        // 30 * 4 / 2 = 60, subtrahend 2 * 60 / 4 = 30, result 30.
        final long estimation = sum * totalNumberOfIntervals / count;

        final long subtrahend = interval * estimation / totalNumberOfIntervals;

        return estimation - subtrahend;
    }
}
