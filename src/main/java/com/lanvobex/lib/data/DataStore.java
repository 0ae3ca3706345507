/*
 * Runs named SQLite stores, each one a single table called "datastore" in the file
 * name.datastore.db. That table has an autoincrement id plus the configured columns, which are
 * TEXT unless types are given. initDB opens a store, replacing any with the same name, and getDB
 * looks it up. Records move in and out as DataRecord string maps. Every query and write
 * synchronizes on the SQLiteDatabase instance. A version change drops and recreates the table,
 * with an optional IDataMigration around the drop.
 */
package com.lanvobex.lib.data;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.britetix.assist.diagnostics.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Data store is a general purpose in-database storage solution
 */
public class DataStore {

    public static final String CLASS_NAME = "DataStore";
    public static final String DEFAULT_COLUMN_TYPE = "TEXT";

    /**
     * Accessed only through the static synchronized initDB and getDB, so the class lock guards it.
     */
    private static HashMap<String, DataStore> sStores = new HashMap<>();
    private final SQLiteDatabase mDatabase;

    /**
     * These fields are assigned before DatabaseHelper is built, because the helper's constructor
     * and its table callbacks read them from the outer instance.
     */
    private int mVersion;
    private String[] mFields;
    private String mName;
    private String[] mTypes;

    public class DatabaseHelper extends SQLiteOpenHelper {

        public static final String TABLE_NAME = "datastore";
        private IDataMigration mMigrator;

        public DatabaseHelper(Context context, IDataMigration migration) {
            // For example, the name "pins" gives the file pins.datastore.db, and mVersion decides
            // whether onUpgrade runs.
            super(context, mName + "." + TABLE_NAME+".db", null, mVersion);
            mMigrator = migration;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // DROP TABLE IF EXISTS does nothing on a fresh file, so onCreate can share the
            // drop-then-create path with onUpgrade.
            destroyDatabase(db);
            createDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The order matters: the migrator reads the old rows before the drop destroys them,
            // and writes only once the new table exists. Without a migrator, an upgrade discards
            // every row.
            if (mMigrator != null) {
                mMigrator.readData(db, oldVersion, newVersion);
            }
            destroyDatabase(db);
            createDatabase(db);
            if (mMigrator != null) {
                mMigrator.writeData(db, oldVersion, newVersion);
            }
        }

        private void createDatabase(SQLiteDatabase database) {
            AppLog.msg(CLASS_NAME, "Creating database " + mName);
            // For fields {"a","b"} with null types this builds "CREATE TABLE datastore (id INTEGER
            // PRIMARY KEY AUTOINCREMENT, a TEXT, b TEXT)". mTypes must be at least as long as
            // mFields.
            String comm = "CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT";
            int i = 0;
            for (String field : mFields) {
                comm += ", " + field + " " + mTypes[i];
                i++;
            }
            comm += ")";
            database.execSQL(comm);
        }

        private void destroyDatabase(SQLiteDatabase database) {
            AppLog.msg(CLASS_NAME, "Dropping database " + mName);
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        }

    }

    private DataStore(Context context, String name, int version, String[] fields, String[] types, IDataMigration migration) {
        mFields = fields;
        mVersion = version;
        mName = name;
        mTypes = types;

        SQLiteOpenHelper databaseHelper = new DatabaseHelper(context, migration);
        // Opening the writable database runs onCreate or onUpgrade synchronously, so any migration
        // happens inside initDB.
        mDatabase = databaseHelper.getWritableDatabase();
    }

    public static synchronized void initDB(Application context, String name, int version, String[] tables, String[] types, IDataMigration migration) {
        // Closing under the old handle's lock waits for any operation in flight on it to finish.
        DataStore previous = sStores.remove(name);
        if (previous != null) {
            synchronized (previous.mDatabase) {
                previous.mDatabase.close();
            }
        }
        if (types == null) {
            types = new String[tables.length];
            for (int i = 0; i < types.length; i++) {
                types[i] = DEFAULT_COLUMN_TYPE;
            }
        }
        sStores.put(name, new DataStore(context, name, version, tables, types, migration));
    }

    public static synchronized DataStore getDB(String name) {
        return sStores.get(name);
    }

    public void putRecord(DataRecord record, boolean newRecord) {
        long id;
        synchronized (mDatabase) {
            if (newRecord) {
                // The id is left out so SQLite assigns one. The row id that comes back, which is
                // -1 on failure, is written into the record.
                ContentValues values = record.toContentValues(false);
                AppLog.msg(CLASS_NAME, values);
                id = mDatabase.insert(DatabaseHelper.TABLE_NAME, null, values);
                record.put(DataRecord.ID_FIELD, "" + id);
                AppLog.msg(CLASS_NAME, "Insert to " + mName, "New ID: " + id);
            } else {
                // This matches on the record's own id. A record straight from createRecord still
                // has id "-1" and so matches no row.
                ContentValues values = record.toContentValues(true);
                AppLog.msg(CLASS_NAME, values);
                mDatabase.update(DatabaseHelper.TABLE_NAME, values, DataRecord.ID_FIELD + "=?", new String[]{(String) values.get(DataRecord.ID_FIELD)});
                AppLog.msg(CLASS_NAME, "Update  " + mName, "Used ID: " + values.get(DataRecord.ID_FIELD));
            }
        }
    }

    public DataRecord getRecord(String fieldName, String value) {
        DataRecord record = null;
        synchronized (mDatabase) {
            Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_NAME, null, fieldName + "=?", new String[]{value}, null, null, null);
            if (cursor.moveToFirst()) {
                record = new DataRecord();
                for (String key : cursor.getColumnNames()) {
                    // putNew is needed because a fresh DataRecord has no keys and put would reject
                    // them. A SQL NULL becomes "" through putNew's caught NullPointerException.
                    record.putNew(key, cursor.getString(cursor.getColumnIndex(key)));
                }
            }
            cursor.close();
        }
        return record;
    }

    public void deleteRecord(DataRecord record) {
        this.deleteRecord(Long.parseLong(record.get(DataRecord.ID_FIELD)));
    }

    public void deleteRecord(long id) {
        synchronized (mDatabase) {
            mDatabase.delete(DatabaseHelper.TABLE_NAME, DataRecord.ID_FIELD + "=?", new String[]{id + ""});
        }
    }

    public ArrayList<DataRecord> getRecords() {
        return getRecords(null, null, null);
    }

    public ArrayList<DataRecord> getRecords(String[] fields, String[] values, String orderBy) {
        String selection = null;
        if (fields != null && values != null) {
            if (fields.length != values.length) {
                throw new IllegalArgumentException("Keys count not equal to values count");
            }
            // For fields {"a","b"} this builds "a=? AND b=?", and values binds to it in order. If
            // either array is null, no filter is applied.
            int max = fields.length - 1;
            selection = "";
            for(int i = 0; i <= max; i++) {
                selection += fields[i] + "=?";
                if (i != max) selection += " AND ";
            }
        }

        ArrayList<DataRecord> records = new ArrayList<>();
        synchronized (mDatabase) {
            Cursor cursor = mDatabase.query(DatabaseHelper.TABLE_NAME, null, selection, values, null, null, orderBy);
            while (cursor.moveToNext()) {
                DataRecord record = new DataRecord();
                for (String key : cursor.getColumnNames()) {
                    record.putNew(key, cursor.getString(cursor.getColumnIndex(key)));
                }
                records.add(record);
            }
            cursor.close();
        }
        return records;
    }

    /**
     * Gives every configured column a default based on its type and sets id to -1, so put will
     * accept those keys later. Save the result with putRecord(record, true).
     */
    public DataRecord createRecord() {
        DataRecord record = new DataRecord();
        for (int i = 0; i < mFields.length; i++) {
            record.putNew(mFields[i], getDefaultValueFor(mTypes[i]));
        }
        record.putNew(DataRecord.ID_FIELD, -1);
        return record;
    }
    /**
     * Transactions don't take the mDatabase lock. Each start needs a matching endTransaction, and
     * only endTransaction(true) commits.
     */
    public void startTransaction() {
        mDatabase.beginTransaction();
    }
    public void endTransaction(boolean succ) {
        if (succ) mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    /**
     * Checks substrings in SQLite's type-affinity order, so "VARCHAR" gives "", "BIGINT" gives 0,
     * "DOUBLE" gives 0.0f and "NUMERIC" gives 0. Any type that matches nothing gets "".
     */
    private Object getDefaultValueFor(String varType) {
        varType = varType.toLowerCase(Locale.US);
        if (varType.contains("int")) return 0;
        else if (varType.contains("text")||varType.contains("char")||varType.contains("clob")) return "";
        else if (varType.contains("blob")) return 0;
        else if (varType.contains("real")||varType.contains("floa")||varType.contains("doub")) return 0.0f;
        else if (varType.contains("num")) return 0;
        else return "";
    }

}
