/*
 * Builds the SQL text for the device database: static helpers format CREATE and DROP statements,
 * and one nested class per table holds its table name, column names and a ready CREATE statement
 * assembled from those helpers. DeviceDbHelper runs these statements when it creates or rebuilds
 * the schema, and the repository reuses the column constants in its own queries.
 */
package com.britetix.assist.db.device;

import android.text.TextUtils;

public final class DeviceDbContract {

  public static final String DB_NAME = "device.db";
  /**
   * Changing this number makes the helper drop and recreate every table, so stored rows are lost
   * on any version change.
   */
  public static final int DB_VERSION = 1;

  public static String SqlDropTable(String table) {
    return String.format("DROP TABLE %s", table);
  }

  public static String SqlDropTableIfExists(String table) {
    return String.format("DROP TABLE IF EXISTS %s", table);
  }

  /**
   * Joins the column definitions with commas inside parentheses; for example table "t" with "a
   * INTEGER" and "b TEXT" gives "CREATE TABLE t ( a INTEGER, b TEXT )". Names are inserted as
   * given, without quoting.
   */
  public static String SqlCreateTable(String table, String... columns) {
    return String.format("CREATE TABLE %s ( %s )", table, TextUtils.join(", ", columns));
  }

  /**
   * Produces one column definition such as "mac INTEGER NOT NULL" for SqlCreateTable.
   */
  public static String SqlCreateColumn(String column, String type) {
    return String.format("%s %s", column, type);
  }
  
  public static String SqlCreateTableIfNotExists(String table, String... columns) {
    return String.format("CREATE TABLE IF NOT EXISTS %s ( %s )", table, TextUtils.join(", ", columns));
  }  

  /**
   * Connect and disconnect events, one row per event, with the device stored as its numeric id and
   * the connect column telling which kind of event it was.
   */
  public static final class DeviceTable {
    
    public static final String NAME = "device";
    
    public static final String COL_ID = "id";
    public static final String COL_MAC = "mac";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_DEVICE = "device";
    public static final String COL_CONNECT = "connect";
    
    /**
     * The type text is passed as a format argument rather than as the pattern, so the '%s' inside
     * strftime survives; the default stores the insert time as Unix seconds, which callers compare
     * against Date values divided by 1000.
     */
    public static final String SQL_CREATE = 
        DeviceDbContract.SqlCreateTable(NAME,
            DeviceDbContract.SqlCreateColumn(COL_ID, "INTEGER PRIMARY KEY"),
            DeviceDbContract.SqlCreateColumn(COL_MAC, "INTEGER NOT NULL"),
            DeviceDbContract.SqlCreateColumn(COL_TIMESTAMP, "DATETIME NOT NULL DEFAULT (strftime('%s','now'))"),
            DeviceDbContract.SqlCreateColumn(COL_DEVICE, "INTEGER NOT NULL"),
            DeviceDbContract.SqlCreateColumn(COL_CONNECT, "BOOLEAN NOT NULL")
        );
  }
  
  public static final class SettingTable {
    
    public static final String NAME = "setting";
    
    public static final String COL_ID = "id";
    public static final String COL_MAC = "mac";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_SETTING = "setting";
    public static final String COL_STATE = "state";
    
    public static final String SQL_CREATE = 
        DeviceDbContract.SqlCreateTable(NAME,
            DeviceDbContract.SqlCreateColumn(COL_ID, "INTEGER PRIMARY KEY"),
            DeviceDbContract.SqlCreateColumn(COL_MAC, "INTEGER NOT NULL"),
            DeviceDbContract.SqlCreateColumn(COL_TIMESTAMP, "DATETIME NOT NULL DEFAULT (strftime('%s','now'))"),
            DeviceDbContract.SqlCreateColumn(COL_SETTING, "TEXT NOT NULL"),
            DeviceDbContract.SqlCreateColumn(COL_STATE, "TEXT")
        );
  }
  
  /**
   * Battery readings per MAC; the two boolean columns may be null and are never written by the
   * repository's inserts.
   */
  public static final class BatteryTable {
    
    public static final String NAME = "battery";
    
    public static final String COL_ID = "id";
    public static final String COL_MAC = "mac";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_LEVEL = "level";
    public static final String COL_MUSIC_ACTIVE = "music_active";
    public static final String COL_CALL_ACTIVE = "call_active";
    
    public static final String SQL_CREATE = 
        DeviceDbContract.SqlCreateTable(NAME,
            DeviceDbContract.SqlCreateColumn(COL_ID, "INTEGER PRIMARY KEY"),
            DeviceDbContract.SqlCreateColumn(COL_MAC, "INTEGER NOT NULL"),
            DeviceDbContract.SqlCreateColumn(COL_TIMESTAMP, "DATETIME NOT NULL DEFAULT (strftime('%s','now'))"),
            DeviceDbContract.SqlCreateColumn(COL_LEVEL, "INTEGER NOT NULL"),
            DeviceDbContract.SqlCreateColumn(COL_MUSIC_ACTIVE, "BOOLEAN"),
            DeviceDbContract.SqlCreateColumn(COL_CALL_ACTIVE, "BOOLEAN")
        );
  }  

}
