/*
 * Owns the single SQLiteOpenHelper for the device database: callers obtain it through the static
 * instance methods, and Android's open helper calls onCreate, onUpgrade or onDowngrade on first
 * open or when the stored version differs. The schema comes from DeviceDbContract, and any version
 * change, up or down, drops all three tables and recreates them. The remaining methods take an
 * already opened database and forward to it, logging the SQL text for execSQL and rawQuery but not
 * for the structured query calls.
 */
package com.britetix.assist.db.device;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.CancellationSignal;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.Logg;

public final class DeviceDbHelper extends SQLiteOpenHelper {

  private static final String TAG = "DeviceDbHelper";

  private static DeviceDbHelper instance;

  /**
   * Synchronized so concurrent first calls create only one helper; once the instance exists, the
   * context passed on later calls is ignored.
   */
  public static synchronized DeviceDbHelper instance(Context context) {
    if (null == instance) {
      instance = new DeviceDbHelper(context);
    }

    return instance;
  }

  /**
   * Convenience form that supplies the application context obtained from AssistApp.
   */
  public static DeviceDbHelper instance() {
    return instance(AssistApp.instance().getApplicationContext());
  }

  private DeviceDbHelper(Context context) {
    // The null cursor factory makes queries return the platform's default cursors.
    super(context, DeviceDbContract.DB_NAME, null, DeviceDbContract.DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    execSQL(db, DeviceDbContract.DeviceTable.SQL_CREATE);
    execSQL(db, DeviceDbContract.SettingTable.SQL_CREATE);
    execSQL(db, DeviceDbContract.BatteryTable.SQL_CREATE);    
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    drop(db);
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    onUpgrade(db, oldVersion, newVersion);
  }
  
  /*
   * SQLiteDatabase proxy methods
   */

  public void delete() {
    SQLiteDatabase db = getWritableDatabase();

    delete(db);
  }

  /**
   * Empties the three tables but keeps their schema, unlike drop.
   */
  public void delete(SQLiteDatabase db) {
    db.delete(DeviceDbContract.BatteryTable.NAME, null, null);
    db.delete(DeviceDbContract.SettingTable.NAME, null, null);
    db.delete(DeviceDbContract.DeviceTable.NAME, null, null);
  }

  /**
   * IF EXISTS keeps this from failing when a table is absent, for example after a partially
   * created schema.
   */
  public void drop(SQLiteDatabase db) {
    execSQL(db, DeviceDbContract.SqlDropTableIfExists(DeviceDbContract.BatteryTable.NAME));
    execSQL(db, DeviceDbContract.SqlDropTableIfExists(DeviceDbContract.SettingTable.NAME));
    execSQL(db, DeviceDbContract.SqlDropTableIfExists(DeviceDbContract.DeviceTable.NAME));
  }

  /**
   * Each bind argument is bound according to its Java type; a Boolean is stored as 1 or 0.
   */
  public void execSQL(SQLiteDatabase db, String sql, Object... bindArgs) throws SQLException {
    Logg.d(TAG, sql);
    db.execSQL(sql, bindArgs);
  }

  /**
   * Chosen by the compiler when no bind arguments are given, and used for the schema statements.
   */
  public void execSQL(SQLiteDatabase db, String sql) throws SQLException {
    Logg.d(TAG, sql);
    db.execSQL(sql);
  }

  public Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns,
      String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
      String limit) {
    return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
        limit);
  }

  public Cursor query(SQLiteDatabase db, boolean distinct, String table, String[] columns,
      String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
      String limit, CancellationSignal signal) {
    return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy,
        limit, signal);
  }

  public Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
      String[] selectionArgs, String groupBy, String having, String orderBy) {
    return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
  }

  public Cursor query(SQLiteDatabase db, String table, String[] columns, String selection,
      String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
    return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
  }

  /**
   * Passes null selection arguments, so the SQL must contain no ? placeholders.
   */
  public Cursor rawQuery(SQLiteDatabase db, String sql) {
    Logg.d(TAG, sql);
    return db.rawQuery(sql, null);
  }

  public Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs) {
    Logg.d(TAG, sql);
    return db.rawQuery(sql, selectionArgs);
  }

  public Cursor rawQuery(SQLiteDatabase db, String sql, String[] selectionArgs,
      CancellationSignal signal) {
    Logg.d(TAG, sql);
    return db.rawQuery(sql, selectionArgs, signal);
  }

}
