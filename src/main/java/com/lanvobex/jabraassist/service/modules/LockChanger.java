/*
 * Reacts to device-id changes pushed by DeviceIdManager; its onEvent does nothing. Only the first
 * positive id after a disconnect runs the connect steps. For a valid device that is not a headset,
 * with movement detection off, it shows a lock toast and holds a full wake lock for 30 seconds
 * before refreshing the overlay. When movement detection is on it starts a LocationData instead.
 * An id of zero or less clears the connection and lock preferences and ends location updates.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.britetix.assist.app.ObservableBase;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.lanvobex.jabraassist.data.LocationData;
import com.lanvobex.jabraassist.utils.DeviceLocker;
import com.lanvobex.jabraassist.utils.Preferences;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

public class LockChanger implements ServiceModule, Observer {

    private static final String TAG = "LockChanger";

    /**
     * Set by the first positive id and cleared only by a non-positive one, so repeated positive
     * ids skip the connect steps.
     */
    private boolean mPrimaryDeviceConnected = false;
    private LocationData mLocationData;
    private Handler mHandler = null;
    private Runnable mRunnable;
    private final Context context;

    public LockChanger(Context context, DeviceIdManager deviceIdManager) {
        this.context = context;
        deviceIdManager.addObserver(this);
    }


    @Override
    public void update(Observable observable, Object data) {
        // Only updates from the DEVICE_ID_MANAGER observable are handled, and their data must be
        // an Integer to be unboxed.
        if (observable instanceof ObservableBase) {
            ObservableBase obs = (ObservableBase) observable;
            switch (obs.getId()) {
                case DEVICE_ID_MANAGER:
                    this.onDeviceIdUpdate((Integer) data);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onEvent(final Context context, int eventType, String data, boolean forced, Serializable usage) {
    }

    private void onDeviceIdUpdate(int deviceIdConnected) {
        try {
            BritetixDevices device = BritetixDevices.tryObtainFromNumericId(deviceIdConnected);
            boolean headset = BritetixDevices.isValid(device) && device.isHeadset();
            boolean speakerphone = BritetixDevices.isValid(device) && device.isSpeakerPhone();

            // Refreshed on every update, including repeated connects that skip the block below.
            Preferences.setEnabled("speakerphone_connected", speakerphone);

            if (deviceIdConnected > 0) {

                if (!mPrimaryDeviceConnected) {
                    mPrimaryDeviceConnected = true;
                    Logg.d(TAG, "Device Cconnect");
                    Preferences.setEnabled("device_connected", true);
                    Preferences.setEnabled("speakerphone_connected", speakerphone);
                    final boolean moveControl = Preferences.isEnabled("movement_detection");
                    // An unknown id fails isValid and goes to the else branch, where only movement
                    // detection has an effect.
                    if (!headset && BritetixDevices.isValid(device) && !moveControl) {
                        if (Preferences.getInt("SPEAKERPHONE_WAS_CONNECTED", 0) == 0) {
                            Preferences.setInt("SPEAKERPHONE_WAS_CONNECTED", 1);
                        }

                        DeviceLocker.showLockToast(context);
                        // A non-null handler means a 30-second window is already pending, so a
                        // reconnect inside it takes no second wake lock.
                        if (mHandler == null) {
                            final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                                    .newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK), this.getClass().getCanonicalName());
                            wakeLock.acquire();

                            // Keep the device awake for 30 seconds, then refresh the overlay and release the lock
                            mHandler = new Handler();
                            mRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (Preferences.isEnabled("responsible_driving") && Preferences.isEnabled("speakerphone_connected")) {
                                        DeviceLocker.updateEnchantedOverlay(context);
                                    }
                                    // Clearing the handler lets the next connect start a new
                                    // window; the wake lock taken at 335 is released here.
                                    mHandler.removeCallbacks(mRunnable);
                                    mHandler = null;
                                    wakeLock.release();
                                }
                            };
                            mHandler.postDelayed(mRunnable, 30 * 1000);
                        }
                    }
                    else {
                        if (moveControl) {
                            mLocationData = new LocationData(context);
                        }
                    }
                }
            }
            else {
                // Device ids of zero or less are treated as a disconnect.
                Logg.d(TAG, "Device Disconnect");
                mPrimaryDeviceConnected = false;
                Preferences.setEnabled("device_connected", false);
                Preferences.setEnabled("device_locked", false);
                Preferences.setEnabled("device_force_unlock", false);
                Preferences.setEnabled("speakerphone_connected", false);
                if (mLocationData != null) {
                    mLocationData.endUpdates();
                }
            }
        } catch (NullPointerException ex) {
            Logg.d(TAG, "NPE", ex);
        }
    }
}
