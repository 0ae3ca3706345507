/*
 * Per-device store of battery estimation state: an interval-duration array, current and previous
 * interval indexes, the interval begin time and an at-peak flag, each keyed by device id;
 * deleteAll clears all of them for one device.
 */
package com.britetix.assist.battery.estimation;

import java.util.Date;

public interface BatteryEstimationRepository {
  void storeIntervalDuration(String deviceId, int interval, long value);
  Long[] fetchIntervalDurations(String deviceId);

  void storeCurrentInterval(String deviceId, int currentInterval);
  int fetchCurrentInterval(String deviceId);

  void storePreviousInterval(String deviceId, int previousInterval);
  int fetchPreviousInterval(String deviceId);

  void storeIntervalBeginTime(String deviceId, Date intervalBeginTime);
  Date fetchIntervalBeginTime(String deviceId);

  void storeAtPeakValueFlag(String deviceId, boolean isAtPeakValue);  
  boolean fetchAtPeakValueFlag(String deviceId);

  void deleteAll(String deviceId);
}
