/*
 * Write-through cache in front of another repository: each kind of state sits in its own HashMap
 * keyed by the upper-cased device id. A fetch loads from the backing repository on the first miss
 * and serves the cached value afterwards; a store updates the map and then forwards the write.
 * deleteAll drops every cached entry for the device before forwarding, so the next fetch reads the
 * backing store again.
 */
package com.britetix.assist.battery.estimation;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CachedBatteryEstimationRepositoryImpl implements BatteryEstimationRepository {
    /**
     * Holds the very array the backing fetch returned; writes go into it directly, and
     * fetchIntervalDurations hands out that same array.
     */
    private Map<String,Long[]> storedIntervalDurations;
    private Map<String,Integer> currentInterval;
    private Map<String,Integer> previousInterval;
    private Map<String, Date> intervalBeginTime;
    private Map<String, Boolean> atPeakValueFlag;
    private BatteryEstimationRepository repository;

    public CachedBatteryEstimationRepositoryImpl(BatteryEstimationRepository repository) {
        this.storedIntervalDurations = new HashMap<String,Long[]>();
        this.currentInterval = new HashMap<String,Integer>();
        this.previousInterval = new HashMap<String, Integer>();
        this.intervalBeginTime = new HashMap<String, Date>();
        this.atPeakValueFlag = new HashMap<String, Boolean>();
        this.repository = repository;
    }

    public void storeIntervalDuration(String deviceId, int interval, long value) {
        deviceId = toMapKey(deviceId);
        // Loads the array first so a single-slot write lands in an already populated array.
        if( !storedIntervalDurations.containsKey(deviceId) ) {
            storedIntervalDurations.put(deviceId, repository.fetchIntervalDurations(deviceId));
        }
        Long[] intervals = storedIntervalDurations.get(deviceId);
        // interval must be within the array's length.
        intervals[interval] = value;
        storedIntervalDurations.put(deviceId, intervals);
        // The backing store receives only the single slot, not the whole array.
        repository.storeIntervalDuration(deviceId, interval, value);
    }

    public Long[] fetchIntervalDurations(String deviceId) {
        deviceId = toMapKey(deviceId);
        if( !storedIntervalDurations.containsKey(deviceId) ) {
            storedIntervalDurations.put(deviceId, repository.fetchIntervalDurations(deviceId));
        }
        return storedIntervalDurations.get(deviceId);
    }

    public void storeCurrentInterval(String deviceId, int currentInterval) {
        deviceId = toMapKey(deviceId);
        this.currentInterval.put(deviceId, currentInterval);
        repository.storeCurrentInterval(deviceId, currentInterval);
    }

    /**
     * Whatever the backing store returns, including a negative nothing-stored value, is cached
     * until the next store or deleteAll.
     */
    public int fetchCurrentInterval(String deviceId) {
        deviceId = toMapKey(deviceId);
        if( !currentInterval.containsKey(deviceId) ) {
            int interval = repository.fetchCurrentInterval(deviceId);
            currentInterval.put(deviceId, interval);
        }
        return currentInterval.get(deviceId);
    }

    public void storePreviousInterval(String deviceId, int previousInterval) {
        deviceId = toMapKey(deviceId);
        this.previousInterval.put(deviceId, previousInterval);
        repository.storePreviousInterval(deviceId, previousInterval);
    }

    public int fetchPreviousInterval(String deviceId) {
        deviceId = toMapKey(deviceId);
        if( !previousInterval.containsKey(deviceId) ) {
            previousInterval.put(deviceId, repository.fetchPreviousInterval(deviceId));
        }
        return previousInterval.get(deviceId);
    }

    public void storeIntervalBeginTime(String deviceId, Date intervalBeginTime) {
        deviceId = toMapKey(deviceId);
        this.intervalBeginTime.put(deviceId, intervalBeginTime);
        repository.storeIntervalBeginTime(deviceId, intervalBeginTime);
    }

    public Date fetchIntervalBeginTime(String deviceId) {
        deviceId = toMapKey(deviceId);
        // containsKey, not a null check, so a null begin time from the backing store is cached and
        // not fetched again.
        if( !intervalBeginTime.containsKey(deviceId) ) {
            intervalBeginTime.put(deviceId, repository.fetchIntervalBeginTime(deviceId));
        }
        return intervalBeginTime.get(deviceId);
    }

    public void storeAtPeakValueFlag(String deviceId, boolean isAtPeakValue) {
        String key = toMapKey(deviceId);
        this.atPeakValueFlag.put(key, isAtPeakValue);
        repository.storeAtPeakValueFlag(deviceId, isAtPeakValue);
    }

    public boolean fetchAtPeakValueFlag(String deviceId) {
        deviceId = toMapKey(deviceId);
        if( !atPeakValueFlag.containsKey(deviceId) ) {
            atPeakValueFlag.put(deviceId, repository.fetchAtPeakValueFlag(deviceId));
        }
        return atPeakValueFlag.get(deviceId);
    }

    /**
     * Clears the caches first so no stale value outlives the backing delete.
     */
    public void deleteAll(String deviceId) {
        deviceId = toMapKey(deviceId);
        this.storedIntervalDurations.remove(deviceId);
        this.currentInterval.remove(deviceId);
        this.previousInterval.remove(deviceId);
        this.intervalBeginTime.remove(deviceId);
        this.atPeakValueFlag.remove(deviceId);
        repository.deleteAll(deviceId);
    }

    /**
     * Upper-casing makes ids that differ only in letter case share one entry; a null id throws.
     */
    private String toMapKey(String deviceId) {
        return deviceId.toUpperCase();
    }
}
