/*
 * Turns battery level readings into per-device timed discharge intervals, keeping all state in the
 * repository. Interval indexes come from determineInterval against ESTIMATION_TRIGGER_LEVELS, and
 * a negative current interval means no reading has reached peakValue yet, so nothing is tracked
 * until one does. Each later reading either starts an interval at the peak, moves up to a
 * higher-level interval untimed, stays put, or, on falling to a lower level, stores how long the
 * old interval lasted and enters the new one.
 */
package com.britetix.assist.battery.estimation;

import com.britetix.assist.battery.BatteryConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BatteryEstimationUpdatesCollector {

    private BatteryEstimationRepository batteryEstimationRepository;
    private float peakValue;

    public BatteryEstimationUpdatesCollector(BatteryEstimationRepository batteryEstimationRepository, float peakValue) {
        this.batteryEstimationRepository = batteryEstimationRepository;
        this.peakValue = peakValue;
    }

    public void batteryLevelUpdate(String deviceId, float batteryLevel) {
        batteryLevelUpdate(deviceId, batteryLevel, nowUTC());
    }

    public void batteryLevelUpdate(String deviceId, float batteryLevel, Date now) {
        if (batteryLevel < 0 || batteryLevel > 100) {
            throw new IllegalArgumentException("Battery level must be between 0-100 (inclusive) but was: "+batteryLevel);
        }

        // A negative stored interval is the not-yet-started state; readings below peak are ignored
        // until the first peak.
        if (isWaitingForInitialPeakValue(deviceId)) {
            if (hasReachedPeakValue(batteryLevel)) {
                intervalEntered(deviceId, now, batteryLevel);
                batteryEstimationRepository.storeAtPeakValueFlag(deviceId, true);
            }
        }
        else if (hasReachedPeakValue(batteryLevel)) {
            // The flag makes repeated peak readings enter the interval only once, so its begin
            // time stays at the first peak reading.
            if (!batteryEstimationRepository.fetchAtPeakValueFlag(deviceId)) {
                intervalEntered(deviceId, now, batteryLevel);
                batteryEstimationRepository.storeAtPeakValueFlag(deviceId, true);
            }
        }
        else {
            // Any sub-peak reading clears the flag, so the next return to peak starts over.
            batteryEstimationRepository.storeAtPeakValueFlag(deviceId, false);

            if (isEarlierInterval(deviceId, batteryLevel)) {
                // interval was entered
                intervalEntered(deviceId, now, batteryLevel);
            } else if (isLaterInterval(deviceId, batteryLevel)) {
                // Only an interval entered from a lower index, or from the peak with -1, is timed;
                // one entered by a rise is not.
                boolean validPreviousInterval = batteryEstimationRepository.fetchPreviousInterval(deviceId) < batteryEstimationRepository.fetchCurrentInterval(deviceId);
                if (validPreviousInterval) {
                    Date intervalBeginTime = batteryEstimationRepository.fetchIntervalBeginTime(deviceId);
                    if (intervalBeginTime != null) {
                        // Must run before intervalEntered, which overwrites the current interval
                        // and begin time read here.
                        recordIntervalDuration(deviceId, batteryEstimationRepository.fetchCurrentInterval(deviceId), intervalBeginTime, now);
                    }
                }
                intervalEntered(deviceId, now, batteryLevel);
            }
        }
    }

    private boolean hasReachedPeakValue(float batteryLevel) {
        return batteryLevel >= peakValue;
    }

    private boolean isWaitingForInitialPeakValue(String deviceId) {
        return batteryEstimationRepository.fetchCurrentInterval(deviceId) < 0;
    }

    private boolean isEarlierInterval(String deviceId, float batteryLevel) {
        // Interval 0 has no level above it, and this also keeps index -1 out of the trigger array.
        if( batteryEstimationRepository.fetchCurrentInterval(deviceId) == 0 ) {
            return false;
        }
        return batteryLevel > BatteryConstants.ESTIMATION_TRIGGER_LEVELS[batteryEstimationRepository.fetchCurrentInterval(deviceId) - 1];
    }

    private boolean isLaterInterval(String deviceId, float batteryLevel) {
        // A level at or below the current interval's trigger belongs to a later interval.
        return batteryLevel <= BatteryConstants.ESTIMATION_TRIGGER_LEVELS[batteryEstimationRepository.fetchCurrentInterval(deviceId)];
    }

    private void intervalEntered(String deviceId, Date now, float batteryLevel) {
        // Entering from the peak records -1 as previous so the new interval passes the previous <
        // current check when it ends.
        int interval = hasReachedPeakValue(batteryLevel) ? -1 :batteryEstimationRepository.fetchCurrentInterval(deviceId);
        batteryEstimationRepository.storePreviousInterval(deviceId, interval);
        batteryEstimationRepository.storeIntervalBeginTime(deviceId, now);

        int currentInterval = determineInterval(batteryLevel);
        batteryEstimationRepository.storeCurrentInterval(deviceId, currentInterval);

        // Zeroes every later interval's duration, leaving only timings for intervals up to the new
        // one.
        clearFollowingIntervalDurations(deviceId, currentInterval);
    }

    private void clearFollowingIntervalDurations(String deviceId, int currentInterval) {
        for (int i = currentInterval + 1; i < BatteryConstants.NUM_ESTIMATION_INTERVALS; i++) {
            batteryEstimationRepository.storeIntervalDuration(deviceId, i, 0);
        }
    }

    private void recordIntervalDuration(String deviceId, int interval, Date intervalBeginTime, Date now) {
        if( intervalBeginTime == null ) {
            throw new IllegalArgumentException("Missing interval begin time");
        }
        long duration = now.getTime() - intervalBeginTime.getTime();
        batteryEstimationRepository.storeIntervalDuration(deviceId, interval, duration);
    }

    /**
     * Returns the first index whose trigger level is below the reading, or the last index if none
     * is; a reading equal to trigger i is not above it, so it falls to a later index.
     */
    static int determineInterval(float batteryLevel) {
        final int maxInterval = BatteryConstants.NUM_ESTIMATION_INTERVALS - 1;
        for (int i = 0; i <= maxInterval; i++) {
            if (BatteryConstants.ESTIMATION_TRIGGER_LEVELS[i] < batteryLevel) {
                return i;
            }
        }
        return maxInterval;
    }

    /**
     * Formats the time in UTC and parses it back in UTC, so the Date is the current instant.
     * Milliseconds are dropped, and a parse failure falls back to the current
     * time.
     */
    private Date nowUTC() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String utcDate = sdf.format(new Date());
        try {
            return sdf.parse(utcDate);
        } catch (ParseException e) {
            return new Date();
        }
    }
}
