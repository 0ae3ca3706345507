/*
 * Carries map-pin rows of the "datastore" table across a database version change. readData reads
 * the listed columns of every row as strings into the instance's list. writeData then inserts each
 * buffered row again, adding empty city and address columns. The same instance must run readData
 * before writeData, because the rows live only in its list between the two calls.
 */
package com.lanvobex.jabraassist.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.lib.data.IDataMigration;

import java.util.ArrayList;

public class Maps5to6DataMigration implements IDataMigration
{
    /**
     * The order of these names sets the index of each value in the buffered String arrays, and
     * writeData depends on the same order.
     */
    public static final String[] MEANINGFUL_FIELDS = { 
        "id",
        "db_map_pins_field_type",
        "db_map_pins_field_dev_name",
        "db_map_pins_field_phase_alpha",
        "db_map_pins_field_phase_gamma",
        "db_map_pins_field_accuracy",
        "db_map_pins_field_comment",
        "db_map_pins_field_time",
        "db_map_pins_field_fix_time",
        "db_map_pins_field_image" };
    
    /**
     * Rows held between readData and writeData; each entry has one value per MEANINGFUL_FIELDS
     * column.
     */
    ArrayList<String[]> data = new ArrayList<String[]>();
    
    @Override
    public void readData(SQLiteDatabase db, int old, int nev)
    {
        AppLog.msg( "readData", db, old, nev );
        
        Cursor cur = db.query( "datastore", MEANINGFUL_FIELDS, null, null, null, null, null );
        
        while ( cur.moveToNext() )
        {
            String[] values = new String[ MEANINGFUL_FIELDS.length ];
            
            for ( int i = 0; i < values.length; ++i )
                values[ i ] = cur.getString( cur.getColumnIndex( MEANINGFUL_FIELDS[ i ] ) );
             
            AppLog.msg( (Object[]) values );
            data.add( values );
        }
        cur.close();

        AppLog.msg( "Data read completed" );
            
    }
    
    @Override
    public void writeData(SQLiteDatabase db, int old, int nev)
    {
        AppLog.msg( "writeData", db, old, nev );
        
        for ( String[] values : data )
        {
            // Two slots beyond the copied fields are reserved for the city and address columns
            // added below.
            ContentValues cv = new ContentValues( MEANINGFUL_FIELDS.length + 2 );
            
            for ( int i = 0; i < MEANINGFUL_FIELDS.length; ++i )
                cv.put( MEANINGFUL_FIELDS[ i ], values[ i ] );
            
            // Migrated rows get empty strings for the new columns.
            cv.put("db_map_pins_field_city", "");
            cv.put("db_map_pins_field_address", "");
            
            db.insert( "datastore", "", cv );
            AppLog.msg( "INSERTING", cv );
        }
    }
}
