package com.lanvobex.lib.data;

import android.content.ContentValues;

import java.util.HashMap;

/**
 * Class for storing and retrieving {@link String}, {@link Integer}, {@link Long}, {@link Float} and {@link Double} data.
 *
 * To store data, use method {@link DataRecord#put(String, Object)}<br>
 *     {@code dataRecord.put("example", 2)}<br>
 *     {@code dataRecord.put("example", "Example string")}<br>
 * To fetch data, use one of the get methods.<br>
 *     {@code Integer example = dataRecord.getInt("example")}
 *
 */
public class DataRecord {

    /**
     * Field of id of a {@link DataRecord}
     */
    public static final String ID_FIELD = "id";
    /**
     *  Field of device name of a {@link DataRecord}
     */
    public static final String DEVICE_NAME_FIELD = "db_map_pins_field_dev_name";

    /**
     * All values are kept as strings; the typed getters parse them on read.
     */
    private HashMap<String, String> mFields;

    public DataRecord() {
        mFields = new HashMap<>();
    }

    /**
     * Stored data cell with key and value
     * @param key Used to fetch data
     * @param value Data that should be stored
     */
    public void put(String key, Object value) {
        // Only keys created through putNew may be set, so a record must come from createRecord or
        // a query. A null value throws NullPointerException.
        if (mFields.containsKey(key)) {
            mFields.put(key, value.toString());
        } else {
            throw new IllegalArgumentException("Key <" + key + "> is not defined in this data store");
        }
    }

    /**
     * Get data value from cell
     * @param key Used to identify the cell
     * @return Data at key
     */
    public String get(String key) {
        return mFields.get(key);
    }

    /**
     * A missing or non-numeric value throws NumberFormatException.
     */
    public int getInt(String key) {
        return Integer.parseInt(get(key));
    }
    public long getLong(String key) {
        return Long.parseLong(get(key));
    }
    public float getFloat(String key) {
        return Float.parseFloat(get(key));
    }
    public double getDouble(String key) {
        return Double.parseDouble(get(key));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DataRecord: {");
        for (String key : mFields.keySet()) {
            sb.append(key).append(":").append(mFields.get(key)).append("  ");
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Adds or replaces a key without the defined-key check; null is stored as "".
     */
    protected void putNew(String key, Object value) {
        try {
            mFields.put(key, value.toString());
        } catch (NullPointerException e) {
            mFields.put(key, "");
        }
    }

    ContentValues toContentValues(boolean includeId) {
        ContentValues contentValues = new ContentValues();
        for (String key : mFields.keySet()) {
            // Leaving out id on insert lets AUTOINCREMENT assign it.
            if (!includeId && key.equals(DataRecord.ID_FIELD)) continue;
            contentValues.put(key, mFields.get(key));
        }
        return contentValues;
    }

}
