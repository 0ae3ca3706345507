/*
 * Static helpers over the db_map_pins DataStore, which holds map pins. Every method reopens the
 * store by name through DataStore.getDB and reads or writes records by string field keys.
 * Coordinates pass through PositionConverter in both directions: savePin writes the user-placed
 * pin, and getLatLngFromRecord reads a pin back as map coordinates.
 */
package com.britetix.assist.screen.locate;

import android.content.Context;
import android.location.Location;

import com.britetix.assist.screen.locate.maps.MapInterface;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.config.Devices;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.util.ArrayList;
import java.util.List;

public class LocateDataStore
{
    /**
     * Type value that marks a pin the user saved, as opposed to the automatic pin types checked in
     * LocationHelper.
     */
    protected static final String PIN_USER = "pin_name_user";

    public static List<DataRecord> getRecords()
    {
        DataStore db = DataStore.getDB("db_map_pins");
        return db.getRecords();
    }

    public static DataRecord getRecord(String id)
    {
        DataStore db = DataStore.getDB("db_map_pins");
        return db.getRecord("id", id);
    }

    public static void deleteRecord(String id)
    {
        DataStore db = DataStore.getDB("db_map_pins");
        // The id string must be numeric; Long.parseLong otherwise throws NumberFormatException,
        // which is not caught here.
        db.deleteRecord(Long.parseLong(id));
    }

    public static boolean isSavedPin(DataRecord record)
    {
        return record.get("db_map_pins_field_type").equals(PIN_USER);
    }

    public static boolean savePin(Location loc, boolean picAdded, String comment)
    {
        try
        {
            DataStore db = DataStore.getDB("db_map_pins");
            // Read before the new record is stored, so the cleanup loop below sees only pins that
            // already existed.
            ArrayList<DataRecord> records = db.getRecords();
            DataRecord record = db.createRecord();
            record.put("db_map_pins_field_type", PIN_USER);
            record.put("db_map_pins_field_phase_alpha", PositionConverter.toDatabase(loc.getLatitude()));
            record.put("db_map_pins_field_phase_gamma", PositionConverter.toDatabase(loc.getLongitude()));
            record.put("db_map_pins_field_accuracy", loc.getAccuracy());
            record.put("db_map_pins_field_time", loc.getTime());
            record.put("db_map_pins_field_image", picAdded ? 1 : 0);
            record.put("db_map_pins_field_comment", comment);
            record.put("db_map_pins_field_dev_name", "");
            // Removes every earlier user pin among the records read before storing the new one.
            for (DataRecord rec : records)
            {
                if (rec.get("db_map_pins_field_type").equals(PIN_USER))
                {
                    db.deleteRecord(rec);
                }
            }
            db.putRecord(record, true);

        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static MapInterface.LatLng getLatLngFromRecord(DataRecord record)
    {
        MapInterface.LatLng loc = new MapInterface.LatLng(PositionConverter.fromDatabase(record.get("db_map_pins_field_phase_alpha")),
                PositionConverter.fromDatabase(record.get("db_map_pins_field_phase_gamma")));

        return loc;
    }

    public static String getNameFromRecord(DataRecord record, Context context)
    {
        try
        {
            // The device name field holds a numeric device id; savePin stores an empty string
            // there, which fails parseInt and gives the unknown-headset text.
            return context.getString(Devices.getName(Integer.parseInt(record.get("db_map_pins_field_dev_name"))));
        }
        catch (NumberFormatException e)
        {
            return context.getString(R.string.headset_unknown);
        }
    }
}
