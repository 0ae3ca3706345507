/*
 * Stores device connect events and battery readings in SQLite through the shared DeviceDbHelper.
 * One repository object hands out a DeviceImpl and a BatteryImpl, inner classes that both use the
 * outer helper and the daysAgo cutoff. Each method opens the writable database and binds MAC
 * addresses as longs via MacAddressEncoder and times as whole Unix seconds. Reads copy cursor rows
 * into new lists and close the cursor in a finally block. cleanUpOldRecords on either part removes
 * rows older than NUM_DAYS_TO_STORE_RECORDS days, counted from local midnight.
 */
package com.britetix.assist.db.device;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.MacAddressEncoder;
import com.britetix.assist.util.ValuePair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class SQLiteDeviceDbRepository implements DeviceDbRepository {

  private static final int NUM_DAYS_TO_STORE_RECORDS = 10;

  private final DeviceDbHelper dbHelper;

  /**
   * Created once per repository, so device() and battery() always return the same objects.
   */
  private final Device device = new DeviceImpl();
  private final Battery battery = new BatteryImpl();

  public SQLiteDeviceDbRepository(DeviceDbHelper dbHelper) {
    this.dbHelper = dbHelper;
  }

  @Override
  public Device device() {
    return device;
  }

  @Override
  public Battery battery() {
    return battery;
  }

  /*
   * HELPERS
   */

  private Date daysAgo(int numDays) {
    // Truncates the current local time to midnight before subtracting, so the cutoff falls on a
    // day boundary: at 15:30 on the 20th, numDays 10 gives 00:00 on the 10th, and Calendar.add
    // crosses month boundaries as needed.
    final Calendar cal = Calendar.getInstance();
    
    cal.set(Calendar.HOUR_OF_DAY,0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);    
    
    cal.add(Calendar.DATE, -numDays);
    
    return cal.getTime();
  }

  /*
   * IMPLEMENTATIONS
   */

  public final class DeviceImpl implements Device {

    /**
     * Returns distinct (device, MAC) pairs taken from both connect and disconnect rows. Rows whose
     * numeric id maps to no known BritetixDevices are skipped.
     */
    public List<ValuePair<String, BritetixDevices>> seenDevices() {
      final List<ValuePair<String, BritetixDevices>> seenDevices;

      final SQLiteDatabase db = dbHelper.getWritableDatabase();
      
      // Declared outside the try so the finally block can close it; it stays null if the query
      // throws.
      Cursor c = null;

      try {
        seenDevices = new ArrayList<ValuePair<String, BritetixDevices>>();

        // Only device and mac are selected, so DISTINCT merges a device's connect and disconnect
        // rows into one entry regardless of the connect flag.
        c = dbHelper.query(db, true, DeviceDbContract.DeviceTable.NAME, new String[] {
            DeviceDbContract.DeviceTable.COL_DEVICE, DeviceDbContract.DeviceTable.COL_MAC}, null,
            null, null, null,
            String.format("%s DESC", DeviceDbContract.DeviceTable.COL_TIMESTAMP), null);

        final int columnIndexDevice =
            c.getColumnIndexOrThrow(DeviceDbContract.DeviceTable.COL_DEVICE);
        final int columnIndexMac = c.getColumnIndexOrThrow(DeviceDbContract.DeviceTable.COL_MAC);

        while (c.moveToNext()) {
          final int numericDeviceId = c.getInt(columnIndexDevice);
          final String mac = MacAddressEncoder.macLongToString(c.getLong(columnIndexMac));
          final BritetixDevices device = BritetixDevices.tryObtainFromNumericId(numericDeviceId);

          if (null != device) {
            seenDevices.add(new ValuePair<String, BritetixDevices>(mac, device));
          }
        }
      } finally {
        if (null != c) {
          c.close();
        }
      }

      return seenDevices;
    }

    public void registerConnect(String mac, BritetixDevices device) {
      registerDevice(mac, device, true);
    }

    public void registerDisconnect(String mac, BritetixDevices device) {
      registerDevice(mac, device, false);
    }

    /**
     * The timestamp is left out of the insert so the column default records the current Unix
     * seconds; connected is bound as 1 or 0.
     */
    private void registerDevice(String mac, BritetixDevices device, boolean connected) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      final long longMac = MacAddressEncoder.macStringToLong(mac);
      final int numericDeviceId = device.numericId();

      final String sql =
          String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
              DeviceDbContract.DeviceTable.NAME, DeviceDbContract.DeviceTable.COL_MAC,
              DeviceDbContract.DeviceTable.COL_DEVICE, DeviceDbContract.DeviceTable.COL_CONNECT);

      dbHelper.execSQL(db, sql, longMac, numericDeviceId, connected);
    }

    public void deleteAllBefore(Date timeExclusive) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      // Integer division drops milliseconds, so 12,345,678 ms becomes 12,345 s, matching the
      // seconds stored in timestamp.
      final long dateSeconds = timeExclusive.getTime() / 1000;

      final String sql =
          String.format("DELETE FROM %s WHERE %s < ?", DeviceDbContract.DeviceTable.NAME, DeviceDbContract.DeviceTable.COL_TIMESTAMP);

      // The cutoff is bound as text, but SQLite applies the column's numeric affinity in the
      // comparison, so it is compared as a number.
      dbHelper.execSQL(db, sql, Long.toString(dateSeconds));
    }

    @Override
    public void cleanUpOldRecords() {
      // Records on the cutoff day itself are kept, since only timestamps strictly before its
      // midnight are deleted.
      final Date deleteBefore = daysAgo(NUM_DAYS_TO_STORE_RECORDS);
      
      Logg.d("SQLiteDeviceDbRepository", "Deleting device records older than '" + deleteBefore.toString() + "'");
      
      deleteAllBefore(deleteBefore);
    }

  }

  public final class BatteryImpl implements Battery {

    public List<ValuePair<Date, Integer>> loggedLevels(String mac, Date timeInclusive) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      Cursor c = null;

      try {
        final long longMac = MacAddressEncoder.macStringToLong(mac);
        // Converted to seconds to match the stored timestamps; rows at exactly this second are
        // included by the >= filter.
        final long dateSeconds = timeInclusive.getTime() / 1000;

        final List<ValuePair<Date, Integer>> loggedLevels = new ArrayList<ValuePair<Date, Integer>>();

        // Both selection values are passed as strings, as the query API requires, and ASC order
        // returns readings oldest first.
        c = dbHelper.query(db, DeviceDbContract.BatteryTable.NAME, new String[] {
            DeviceDbContract.BatteryTable.COL_TIMESTAMP,
            DeviceDbContract.BatteryTable.COL_LEVEL}, String.format("%s = ? AND %s >= ?",
            DeviceDbContract.BatteryTable.COL_MAC, DeviceDbContract.BatteryTable.COL_TIMESTAMP),
            new String[] {Long.toString(longMac), Long.toString(dateSeconds)}, null, null,
            String.format("%s ASC", DeviceDbContract.BatteryTable.COL_TIMESTAMP));

        final int columnIndexTimestamp =
            c.getColumnIndexOrThrow(DeviceDbContract.BatteryTable.COL_TIMESTAMP);
        final int columnIndexLevel =
            c.getColumnIndexOrThrow(DeviceDbContract.BatteryTable.COL_LEVEL);

        while (c.moveToNext()) {
          final long timestampSeconds = c.getLong(columnIndexTimestamp);
          final int level = c.getInt(columnIndexLevel);

          // Stored seconds are scaled back to milliseconds, so a reading saved at 12,345,678 ms
          // comes back as 12,345,000 ms.
          loggedLevels.add(new ValuePair<Date, Integer>(new Date(timestampSeconds * 1000), level));
        }

        // Returns an empty list when the MAC has no readings at or after the given time.
        return loggedLevels;
      } finally {
        if (null != c) {
          c.close();
        }
      }
    }

    public void registerBatteryLevel(Date date, String mac, int level) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      final long longMac = MacAddressEncoder.macStringToLong(mac);

      // A null date leaves timestamp to its column default, the current time in Unix seconds; the
      // two-argument overload relies on this.
      if (null == date) {
        final String sql =
            String.format("INSERT INTO %s (%s, %s) VALUES (?, ?)",
                DeviceDbContract.BatteryTable.NAME, DeviceDbContract.BatteryTable.COL_MAC,
                DeviceDbContract.BatteryTable.COL_LEVEL);

        dbHelper.execSQL(db, sql, longMac, level);
      } else {
        // Milliseconds are truncated so the value matches the seconds that loggedLevels and
        // deleteAllBefore compare against.
        final long dateSeconds = date.getTime() / 1000;

        final String sql =
            String.format("INSERT INTO %s (%s, %s, %s) VALUES (?, ?, ?)",
                DeviceDbContract.BatteryTable.NAME, DeviceDbContract.BatteryTable.COL_TIMESTAMP,
                DeviceDbContract.BatteryTable.COL_MAC, DeviceDbContract.BatteryTable.COL_LEVEL);

        dbHelper.execSQL(db, sql, dateSeconds, longMac, level);
      }
    }

    public void registerBatteryLevel(String mac, int level) {
      registerBatteryLevel(null, mac, level);
    }

    /**
     * Removes every battery row for every MAC; the device and setting tables are untouched.
     */
    public void deleteAll() {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      final String sql =
          String.format("DELETE FROM %s", DeviceDbContract.BatteryTable.NAME);

      dbHelper.execSQL(db, sql);
    }

    /**
     * Limits the delete to rows whose encoded MAC equals the encoding of the given address.
     */
    public void deleteAll(String mac) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      final long longMac = MacAddressEncoder.macStringToLong(mac);

      final String sql =
          String.format("DELETE FROM %s WHERE %s = ?", DeviceDbContract.BatteryTable.NAME, DeviceDbContract.BatteryTable.COL_MAC);

      dbHelper.execSQL(db, sql, longMac);
    }

    public void deleteAllBefore(Date timeExclusive) {
      final SQLiteDatabase db = dbHelper.getWritableDatabase();

      final long dateSeconds = timeExclusive.getTime() / 1000;

      final String sql =
          String.format("DELETE FROM %s WHERE %s < ?", DeviceDbContract.BatteryTable.NAME, DeviceDbContract.BatteryTable.COL_TIMESTAMP);

      dbHelper.execSQL(db, sql, Long.toString(dateSeconds));
    }

    @Override
    public void cleanUpOldRecords() {
      // Uses the same cutoff as the device table, so both tables keep the same number of days.
      final Date deleteBefore = daysAgo(NUM_DAYS_TO_STORE_RECORDS);
      
      Logg.d("SQLiteDeviceDbRepository", "Deleting battery records older than '" + deleteBefore.toString() + "'");
      
      deleteAllBefore(deleteBefore);
    }

  }

}
