/*
 * Declares the storage operations for device connection events and battery readings, split into a
 * Device part and a Battery part that an implementation hands out through device() and battery().
 */
package com.britetix.assist.db.device;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.util.ValuePair;

import java.util.Date;
import java.util.List;

public interface DeviceDbRepository {

  public static interface Device {

    public List<ValuePair<String, BritetixDevices>> seenDevices();

    public void registerConnect(String mac, BritetixDevices device);

    public void registerDisconnect(String mac, BritetixDevices device);

    public void deleteAllBefore(Date timeExclusive);

    public void cleanUpOldRecords();

  }

  public static interface Battery {

    /**
     * Returns readings as (time, level) pairs.
     */
    public List<ValuePair<Date, Integer>> loggedLevels(String mac, Date timeInclusive);

    public void registerBatteryLevel(String mac, int level);

    public void registerBatteryLevel(Date time, String mac, int level);

    public void deleteAll();

    public void deleteAll(String mac);

    public void deleteAllBefore(Date timeExclusive);

    public void cleanUpOldRecords();    

  }

  public Device device();

  public Battery battery();

}
