package com.britetix.assist.ui.locate;

import android.content.Context;
import android.location.Location;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.ui.locate.maps.MapInterface;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides database interaction methods for map pins.
 *
 */
public class LocateDataStore{

	/**
	 * Type value of the single user pin. savePin removes every earlier record of this type before
	 * it stores the new one.
	 */
	protected static final String PIN_USER = "pin_name_user";

	/**
	 * Retrieves the list of auto pins as well as the user pin.
	 *
	 * @return List of DataRecords.
	 */
	public static List<DataRecord> getRecords() {
		final DataStore db = DataStore.getDB("db_map_pins");
		return db.getRecords();
	}

	/**
	 * Retrieves a single DataRecord from the database.
	 *
	 * @param id the ID of the pin
	 *
	 * @return DataRecord retrieved.
	 */
	public static DataRecord getRecord(String id){
		final DataStore db = DataStore.getDB("db_map_pins");
		return db.getRecord("id", id);
	}

	/**
	 * Deletes a pin based on its database id.
	 *
	 * @param id of the pin that should be deleted.
	 */
	public static void deleteRecord(String id){
		final DataStore db = DataStore.getDB("db_map_pins");
		// id must parse as a decimal long, otherwise NumberFormatException is thrown.
		db.deleteRecord(Long.parseLong(id));
	}

	/**
	 * Checks, if a stored pin is the user pin.
	 *
	 * @param record DataRecord to be checked.
	 * @return <code>true</code> if record is a user pin, <code>false</code> otherwise.
	 */
	public static boolean isSavedPin(DataRecord record) {
		return record.get("db_map_pins_field_type").equals(LocateDataStore.PIN_USER);
	}

	/**
	 * Saves or updates the user-pin in the database.
	 *
	 * @param location for the pin position.
	 * @param image <code>true</code> if using an image, <code>false</code> otherwise.
	 * @param comment belonging to the pin.
	 *
	 * @return <code>true</code> if successful, <code>false</code> otherwise.
	 */
	public static boolean savePin(Location location, boolean image, String comment){
		// Only a NullPointerException is turned into false; any other exception propagates to the
		// caller.
		try {
			final DataStore db = DataStore.getDB("db_map_pins");
			// Read before the new record is created, so the delete loop below only sees older
			// pins.
			final ArrayList<DataRecord> list = db.getRecords();

			// Saving pin to database
			DataRecord r;

			r = db.createRecord();
			r.put("db_map_pins_field_type", LocateDataStore.PIN_USER);
			// Coordinates go through PositionConverter.toDatabase and getLatLngFromRecord reverses
			// them with fromDatabase, so both directions must change together.
			r.put("db_map_pins_field_phase_alpha", PositionConverter.toDatabase(location.getLatitude()));
			r.put("db_map_pins_field_phase_gamma", PositionConverter.toDatabase(location.getLongitude()));
			r.put("db_map_pins_field_accuracy", location.getAccuracy());
			r.put("db_map_pins_field_time", location.getTime());
			r.put("db_map_pins_field_image", image ? 1 : 0);
			r.put("db_map_pins_field_comment", comment);
			// User pins carry no device id; getNameFromRecord resolves the displayed name from
			// this field.
			r.put("db_map_pins_field_dev_name", "");


			// Delete previous manual pin, if present.
			for(DataRecord dr : list){
				if(dr.get("db_map_pins_field_type").equals(LocateDataStore.PIN_USER)){
					db.deleteRecord(dr);
				}
			}
			// Save the new pin.
			db.putRecord(r,true);
			return true;
		}catch(NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Retrieves the latitude and longitude from the supplied DataRecord.
	 *
	 * @param dr Datarecord to retrieve info from.
	 * @return LatLng with lat.lng of the DataRecord
	 */
	public static MapInterface.LatLng getLatLngFromRecord(final DataRecord dr){
		return new MapInterface.LatLng(
				PositionConverter.fromDatabase(dr.get("db_map_pins_field_phase_alpha")),
				PositionConverter.fromDatabase(dr.get("db_map_pins_field_phase_gamma")));
	}

	/**
	 * Retrieves the headset name based on the pin model.
	 *
	 * @param dr DataRecord to retrieve model number from.
	 * @param ctx context used to resolve the name string.
	 *
	 * @return string with model name.
	 */
	public static String getNameFromRecord(DataRecord dr, Context ctx){	
		// A non-numeric device id lands in the catch and an unrecognised numeric one fails
		// isValid; both give headset_unknown.
		try{
			BritetixDevices device = BritetixDevices.tryObtainFromNumericId(Integer.parseInt(dr.get("db_map_pins_field_dev_name")));
			return BritetixDevices.isValid(device) ? ctx.getString(device.resDeviceName()) : ctx.getString(R.string.headset_unknown);
		} catch(NumberFormatException e){
			return ctx.getString(R.string.headset_unknown);
		}
	}
	

}
