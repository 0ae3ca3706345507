package com.lanvobex.lib.data;

import android.database.sqlite.SQLiteDatabase;

/**
 * Interface to process data migration when updating a {@link DataStore}.
 *
 * Data can be migrated by first reading the needed data from the old DataStore, then destroying it and writing new data.
 *
 */
public interface IDataMigration {

    /**
     * Callback method before the old DataStore has been destroyed
     * @param db Data store instance
     * @param oldVersion DataStore version before update
     * @param newVersion DataStore version after update
     */
    void readData(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Callback method after the old DataStore has been destroyed
     * @param db Data store instance
     * @param oldVersion DataStore version before update
     * @param newVersion DataStore version after update
     */
    void writeData(SQLiteDatabase db, int oldVersion, int newVersion);

}
