/*
 * Keeps estimation state in memory and ignores deviceId, so every device shares one state per
 * instance. The durations array is static and thus shared by all instances, while the interval,
 * begin time and flag fields belong to each instance; -1 intervals mean nothing stored yet.
 */
package com.britetix.assist.battery.estimation;

import com.britetix.assist.battery.BatteryConstants;

import java.util.Date;

/**
 * Simple local store for battery estimation durations (only valid during the app lifetime).
 */
public class SimpleBatteryEstimationRepositoryImpl implements BatteryEstimationRepository {
    /**
     * Starts with all entries null, which BatteryEstimationCalculator counts as zero.
     */
    private static Long[] storedIntervalDurations = new Long[BatteryConstants.NUM_ESTIMATION_INTERVALS];
    private int currentInterval = -1;
    private int previousInterval = -1;
    private Date intervalBeginTime;
    private boolean isAtPeakValue = false;

    public void storeIntervalDuration(String deviceId, int interval, long value) {
        // interval must lie within 0 to NUM_ESTIMATION_INTERVALS - 1.
        storedIntervalDurations[interval] = value;
    }

    public Long[] fetchIntervalDurations(String deviceId) {
        // Returns the live static array, so a caller's writes change the stored durations.
        return storedIntervalDurations;
    }

    public void storeCurrentInterval(String deviceId, int currentInterval) {
        this.currentInterval = currentInterval;
    }

    public int fetchCurrentInterval(String deviceId) {
        return this.currentInterval;
    }

    public void storePreviousInterval(String deviceId, int previousInterval) {
        this.previousInterval = previousInterval;
    }

    public int fetchPreviousInterval(String deviceId) {
        return this.previousInterval;
    }

    public void storeIntervalBeginTime(String deviceId, Date intervalBeginTime) {
        this.intervalBeginTime = intervalBeginTime;
    }

    public Date fetchIntervalBeginTime(String deviceId) {
        return this.intervalBeginTime;
    }

    public void storeAtPeakValueFlag(String deviceId, boolean isAtPeakValue) {
        this.isAtPeakValue = isAtPeakValue;
    }    

    public boolean fetchAtPeakValueFlag(String deviceId) {
        return this.isAtPeakValue;
    }    


    @Override
    public void deleteAll(String deviceId) {
        // A fresh all-null array replaces the static one, clearing durations for every instance,
        // not only this device.
        storedIntervalDurations = new Long[BatteryConstants.NUM_ESTIMATION_INTERVALS];
        currentInterval = -1;
        previousInterval = -1;
        intervalBeginTime = null;
        isAtPeakValue = false;
    }
}
