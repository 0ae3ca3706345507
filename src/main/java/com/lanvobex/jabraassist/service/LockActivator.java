/*
 * Unless "movement_detection" is off, wakes the screen, shows a lock toast and, after 30 s, asks
 * DeviceLocker to update the lock overlay, but only when both "responsible_driving" and
 * "speakerphone_connected" are on. Alongside this it connects to the Google Play services location
 * API and, once connected, removes the geofence "Geo-assist-lock-area", disconnects and stops
 * itself; a failed connection also stops it. The wake lock taken in onCreate is held until the
 * delayed step runs.
 */
package com.lanvobex.jabraassist.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.utils.DeviceLocker;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.ArrayList;

/**
 * Once service is started it will make locking request chain after 30 sec
 */
public class LockActivator extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient mGoogleApiClient;

    private Handler mHandler;
    private Runnable mRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        // With movement detection off the service stops at once and sets nothing up.
        if (!Preferences.isEnabled("movement_detection"))
        {
            AppLog.msg("Disabled movement detection");
            this.stopSelf();
            return;
        } else {
            AppLog.msg("Starting to count down for lock screen");
        }

        // Create an instance of GoogleAPIClient.
        if (mGoogleApiClient == null) {

            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            mGoogleApiClient.connect();

            DeviceLocker.showLockToast(this);
        }

        if (mHandler == null) {

            AppLog.msg("Initialising handler");

            final PowerManager pm = (PowerManager) getSystemService(
                    this.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on and keeps it bright
            // for the whole 30 s wait.
            final PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    getClass().getCanonicalName());
            wl.acquire();

            final long lockActivateTimeInMs = 30000;

            mHandler = new Handler();
            mHandler.postDelayed(mRunnable = new Runnable() {
                @Override
                public void run() {

                    AppLog.msg("Locking device");

                    // Both preferences are read when the timer fires, not at start, so changes
                    // made during the 30 s take effect.
                    if (Preferences.isEnabled("responsible_driving") && Preferences.isEnabled("speakerphone_connected")) {
                        DeviceLocker.updateEnchantedOverlay(LockActivator.this);
                    }

                    // The runnable removes itself and releases the wake lock, so the lock is held
                    // only until this step.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler = null;
                    wl.release();
                }
            }, lockActivateTimeInMs);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // Removes the geofence by its request id; the result is not waited for before the client
        // disconnects.
        LocationServices.GeofencingApi.removeGeofences(
                mGoogleApiClient,
                new ArrayList<String>() {{ add("Geo-assist-lock-area"); }}
        );
        mGoogleApiClient.disconnect();
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // do nothing
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Without a connection the geofence cannot be removed, so the service only stops.
        stopSelf();
    }
}
