/*
 * Records where a headset was when it connected or disconnected, as a map pin in the "db_map_pins"
 * store. onEvent turns each headset-id event into markPosition(true) for a real id, or
 * markPosition(false) for the none id. markPosition finds or creates the pin for the last known
 * id, then registers one listener on every location provider, and that listener rewrites the pin
 * as fixes arrive. A background thread removes the listener after 30 seconds. A later markPosition
 * call first interrupts that thread and waits up to one second for it to finish.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.permissions.PermissionsManager;
import com.britetix.assist.ui.locate.LocateActivity;
import com.lanvobex.jabraassist.utils.PositionConverter;
import com.lanvobex.jabraassist.utils.Preferences;
import com.lanvobex.lib.data.DataRecord;
import com.lanvobex.lib.data.DataStore;

import java.io.Serializable;

public class HeadsetPositionChecker implements ServiceModule {

    private static final String TAG = "HeadsetPositionChecker";

    /**
     * Fetched on the first onEvent call; markPosition uses it, so it must run after at least one
     * event.
     */
    private LocationManager mLocManager = null;

    /**
     * Last id that was not the none id; a disconnect event leaves it unchanged, so
     * markPosition(false) pins the device that just left.
     */
    private String mHeadsetId = null;
    /**
     * Volatile because both the caller and the timeout thread write it; null means no update
     * window is running.
     */
    private volatile Thread mLocationTimeoutThread = null;
    private final DataStore mDataStore;

    public HeadsetPositionChecker() {
        mDataStore = DataStore.getDB("db_map_pins");
    }

    @Override
    public void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage) {

        if (mLocManager == null) {
            mLocManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (eventType == TYPE_HEADSET_ID) {
            // Any string other than NONE's numeric id string is stored as the headset id.
            if (!BritetixDevices.NONE.numericIdString().equals(data)) {
                mHeadsetId = data;
                markPosition(true);
            }
            else {
                markPosition(false);
            }
        }
    }

    public void markPosition(boolean connected) {
        if (mLocationTimeoutThread != null) {
            AppLog.msg("Interrupting waiting");

            mLocationTimeoutThread.interrupt();
            try {
                AppLog.msg("Waiting for updates to end", System.currentTimeMillis());

                // Read once because the timeout thread clears the field itself and may already
                // have done so.
                Thread timeoutThread = mLocationTimeoutThread;
                if (timeoutThread != null) {
                    timeoutThread.join(1000);
                }

                AppLog.msg("Waiting finished", System.currentTimeMillis());
            } catch (InterruptedException ex) {
                Logg.d(TAG, "Interrupted", ex);
                AppLog.msg("Waiting interrupted");
            }
        }

        // Nothing happens unless "find_my_britetix" is on (default true) and location permission
        // is held; the else at 114 only runs when those pass but no usable id is known.
        if (Preferences.isEnabled("find_my_britetix", true) && PermissionsManager.getInstance().hasLocationPermissions()) {
            if (mHeadsetId != null && !mHeadsetId.equals(BritetixDevices.NONE.numericIdString())) {
                long id = 0;
                DataRecord record = mDataStore.getRecord("db_map_pins_field_dev_name", mHeadsetId);
                if (record != null) {
                    String type = record.get("db_map_pins_field_type");
                    // A pin already marked with this same state returns early, e.g. two connect
                    // events in a row; any earlier window has already been interrupted above.
                    if ((!connected && type.equals("pin_type_auto_disconnected")) || (connected && type.equals("pin_type_auto_connected"))) {
                        return;
                    }
                    // The pin is looked up by device id, so a device reuses its one pin rather
                    // than adding a new one per event.
                    id = record.getLong("id");
                }
                else {
                    // The new pin starts with a "_no_loc" type, which the listener constructor
                    // replaces at once.
                    id = insertNewPin(connected, mHeadsetId);
                }
                // The constructor writes the connected or disconnected type into the pin before
                // any fix arrives.
                InternalLocationListener listener = new InternalLocationListener(id, mHeadsetId, connected);
                for (String str : mLocManager.getAllProviders()) {
                    // A minimum time of 0 and a minimum distance of 0 ask each provider for every
                    // update it produces.
                    mLocManager.requestLocationUpdates(str, 0, 0, listener);
                }

                // Stop listening for location updates after 30 seconds
                mLocationTimeoutThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.msg("Updates started");
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException ex) {
                            Logg.d(TAG, "Interrupted", ex);
                        }
                        // Cleared whether the sleep ran its full 30 seconds or was cut short by
                        // markPosition's interrupt.
                        mLocationTimeoutThread = null;
                        // The listener is removed only while location permission is still held.
                        if (PermissionsManager.getInstance().hasLocationPermissions()) {
                            mLocManager.removeUpdates(listener);
                        }
                        AppLog.msg("Updates ended");
                    }
                });
                mLocationTimeoutThread.start();
            }
            else {
                if (connected) {
                    PermissionsManager.getInstance().requestLocationPermissions();
                }
            }
        }
    }

    /**
     * Writes a placeholder pin with zero coordinates, accuracy 999999 and fix time 0, so the first
     * real fix passes the 30-second rule in onLocationChanged. Returns the id read back from the
     * record after putRecord.
     */
    public long insertNewPin(boolean connected, String id) {
        DataRecord record = mDataStore.createRecord();
        record.put("db_map_pins_field_type", connected ? "pin_type_auto_connected_no_loc" : "pin_type_auto_disconnected_no_loc");
        record.put("db_map_pins_field_dev_name", id);
        record.put("db_map_pins_field_phase_alpha", PositionConverter.toDatabase(0.0));
        record.put("db_map_pins_field_phase_gamma", PositionConverter.toDatabase(0.0));
        record.put("db_map_pins_field_accuracy", 999999);
        record.put("db_map_pins_field_time", System.currentTimeMillis());
        record.put("db_map_pins_field_fix_time", 0);
        record.put("db_map_pins_field_image", 0);
        record.put("db_map_pins_field_comment", "Last known location. Not yet assigned");
        mDataStore.putRecord(record, true);

        AppLog.msg("ID: ", record.getLong("id"));
        LocateActivity.notifyMarkerDatabaseChanged();

        return record.getLong("id");
    }

    /**
     * The numeric id is turned into a string because the store looks records up by string value.
     */
    public DataRecord getPinData(long id) {
        return mDataStore.getRecord("id", id + "");
    }

    /**
     * One listener per update window, bound to a pin id and to the connection state at the time it
     * was created.
     */
    private final class InternalLocationListener implements LocationListener {

        private final long mId;
        private final String mDeviceId;
        private boolean mConnectedStatus;

        public InternalLocationListener(long id, String deviceId, boolean connectedStatus) {
            mId = id;
            mDeviceId = deviceId;
            mConnectedStatus = connectedStatus;
            setInititalPinState(mId, mDeviceId, mConnectedStatus);
        }

        @Override
        public void onLocationChanged(Location loc) {
            // A pin removed while the window is open makes later fixes a no-op.
            DataRecord record = getPinData(mId);
            if (record == null) {
                return;
            }
            // A fix more than 30 seconds newer is always taken; otherwise only a more accurate one
            if (record.getLong("db_map_pins_field_fix_time") + 30000 < loc.getTime()) {
                updatePinState(mId, loc, mDeviceId);
            }
            else {
                // Android reports 0 when a fix has no accuracy, so such a fix is never taken on
                // accuracy alone.
                if (loc.getAccuracy() == 0f) {
                    return;
                }
                if (record.getFloat("db_map_pins_field_accuracy") > loc.getAccuracy()) {
                    updatePinState(mId, loc, mDeviceId);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Sets type, device id, time and a status comment but leaves the coordinates, so a reused
         * pin shows its previous place until a new fix arrives.
         */
        private void setInititalPinState(long id, String deviceId, boolean connectedStatus) {
            AppLog.msg("setInititalPinState - ID: ", id + ", Device ID: " + deviceId + ", Connected State: " + connectedStatus);
            DataRecord record = mDataStore.getRecord("id", id + "");
            if (connectedStatus) {
                record.put("db_map_pins_field_type", "pin_type_auto_connected");
            }
            else {
                record.put("db_map_pins_field_type", "pin_type_auto_disconnected");
            }

            record.put("db_map_pins_field_dev_name", deviceId);
            record.put("db_map_pins_field_time", System.currentTimeMillis());
            record.put("db_map_pins_field_comment", "Current status: " + connectedStatus);
            mDataStore.putRecord(record, false);

            LocateActivity.notifyMarkerDatabaseChanged();
        }

        private void updatePinState(long id, Location loc, String deviceId) {
            AppLog.msg("updatePinState location: ", loc);
            DataRecord record = mDataStore.getRecord("id", id + "");

            // The type is read again on every fix because a later markPosition may have switched
            // the pin to the other state.
            String type = record.get("db_map_pins_field_type");
            String expectedType;

            if (mConnectedStatus) {
                expectedType = "pin_type_auto_connected";
            } else {
                expectedType = "pin_type_auto_disconnected";
            }

            // On a mismatch, a listener from an older window cannot overwrite the pin, e.g. a
            // disconnect listener still running after the headset reconnects.
            if (expectedType.equals(type)) {
                record.put("db_map_pins_field_phase_alpha", PositionConverter.toDatabase(loc.getLatitude()));
                record.put("db_map_pins_field_phase_gamma", PositionConverter.toDatabase(loc.getLongitude()));
                record.put("db_map_pins_field_accuracy", loc.getAccuracy());
                record.put("db_map_pins_field_time", System.currentTimeMillis());
                record.put("db_map_pins_field_fix_time", loc.getTime());
                record.put("db_map_pins_field_comment", "Current location time: " + loc.getTime());
                mDataStore.putRecord(record, false);

                LocateActivity.notifyMarkerDatabaseChanged();
            }
            else {
                Logg.d(TAG, "Skipping location update to to changed connection state after listener was created");
            }
        }
    }
}
