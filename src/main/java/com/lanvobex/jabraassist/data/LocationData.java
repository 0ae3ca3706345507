/*
 * Watches whether the device stays still while safe-driving features are on, using Google Play
 * Services location. The constructor connects a client, and all work happens in onConnected. If
 * coarse location permission is granted, a last location is known and both "movement_detection"
 * and "responsible_driving" are enabled, it adds a 100 m exit geofence around that point, aimed at
 * the LockActivator service, and polls fixes every 5 s. After 10 identical fixes in a row it shows
 * the lock toast, keeps the screen awake for 30 s before updating the overlay, and calls
 * endUpdates. endUpdates clears the shared position and counter state and drops the client.
 */
package com.lanvobex.jabraassist.data;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.util.APK;
import com.lanvobex.jabraassist.service.LockActivator;
import com.lanvobex.jabraassist.utils.DeviceLocker;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.ArrayList;

public class LocationData implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient mGoogleApiClient;
    private Context mContext;
    private double mPreviousLat = 0;
    private double mPreviousLon = 0;
    private int mCounter = 0;
    private Handler mHandler = null;
    private Runnable mRunnable;
    private PendingIntent mGeofencePendingIntent = null;

    /**
     * Builds a single circular fence of 100 m radius around the given point that reports exits and
     * expires after 6*60*60*1000 = 21,600,000 ms (six hours); its request ID must match the one
     * endUpdates removes.
     */
    private GeofencingRequest getGeofencingRequest(double lat, double lon) {
        return new GeofencingRequest.Builder()
                .setInitialTrigger( GeofencingRequest.INITIAL_TRIGGER_ENTER )
                .addGeofence(new Geofence.Builder()
                        .setCircularRegion(lat, lon, 100)
                        .setRequestId("Geo-assist-lock-area")
                        .setExpirationDuration(6 * 60 * 60 * 1000)
                        .setTransitionTypes( Geofence.GEOFENCE_TRANSITION_EXIT )
                        .build() )
                .build();
    }

    /**
     * Returns the stored intent when the field holds one; otherwise it creates a service
     * PendingIntent with request code 0 that starts LockActivator when the geofence fires.
     */
    private PendingIntent getGeofencePendingIntent() {
        if ( mGeofencePendingIntent != null )
            return mGeofencePendingIntent;

        final Intent intent = new Intent( mContext, LockActivator.class );
        return PendingIntent.getService( mContext, 0, intent, 0 );
    }

    /**
     * Stores the context and starts connecting; results arrive later through onConnected, so no
     * tracking runs when the constructor returns.
     */
    public LocationData(final Context context) {
        AppLog.msg( "Starting location updates" );
        mContext = context;

        if ( mGoogleApiClient != null )
            endUpdates();

        connectService();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Without coarse location permission nothing is registered and the method returns.
        final boolean permissionISGranted = ActivityCompat.checkSelfPermission( mContext, Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED;

        if ( !permissionISGranted )
            return;

        final Location lastLocation = LocationServices.FusedLocationApi.getLastLocation( mGoogleApiClient );

        // getLastLocation returns null when no fix is cached yet, which takes the LockActivator
        // branch below.
        if ( lastLocation != null) {
            final boolean moveTaskEnabled = Preferences.isEnabled( "movement_detection" );
            final boolean safeDrivingEnabled = Preferences.isEnabled( "responsible_driving" );

            // Both preferences must be on; if either is off, endUpdates disconnects the client.
            if ( moveTaskEnabled && safeDrivingEnabled ) {
                final double currentLat = lastLocation.getLatitude();
                final double currentLng = lastLocation.getLongitude();
                AppLog.msg( "Geo fencing center", lastLocation );
                LocationServices.GeofencingApi.addGeofences( mGoogleApiClient, getGeofencingRequest( currentLat, currentLng ), getGeofencePendingIntent() );

                // Asks for fixes every 5000 ms and stops after 5*60*1000 = 300,000 ms, so at most
                // about 60 fixes per session.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY );
                locationRequest.setInterval( 5000 );
                locationRequest.setFastestInterval( 5000 );
                locationRequest.setExpirationDuration( 5 * 60 * 1000 );

                LocationListener mLocationCallback = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        final double curLat = location.getLatitude();
                        final double curLon = location.getLongitude();

                        AppLog.msg( "GeoFencing: New location", location );

                        // Count consecutive updates reporting the same position
                        if ( mPreviousLat == 0 && mPreviousLon == 0 ) {
                            mPreviousLat = curLat;
                            mPreviousLon = curLon;
                        } else if ( mPreviousLat == curLat && mPreviousLon == curLon ) {
                            mCounter++;
                            AppLog.msg( "Counter", mCounter );
                        } else {
                            mPreviousLat = curLat;
                            mPreviousLon = curLon;
                            mCounter = 0;
                            AppLog.msg( "Counter reset" );
                        }

                        // Fires once per session because endUpdates resets mCounter to 0 and
                        // disconnects the client.
                        if ( mCounter == 10 ) {
                            AppLog.msg( "Location data not changed, locking device" );
                            // show lock toast
                            DeviceLocker.showLockToast( mContext );

                            // A non-null handler means a 30 s timer is already pending, so no
                            // second wake lock or timer is started.
                            if ( mHandler == null ) {
                                PowerManager manager = (PowerManager) mContext.getSystemService( Context.POWER_SERVICE );
                                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on
                                // while the lock is held.
                                final int flags = PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
                                final PowerManager.WakeLock wakeLock = manager.newWakeLock( flags, this.getClass().getName() );
                                wakeLock.acquire();

                                mHandler = new Handler();
                                // After 30000 ms it rechecks both preferences before updating the
                                // overlay, clears mHandler so a later trigger can schedule again,
                                // and releases the wake lock acquired above.
                                mRunnable = new Runnable() {

                                    public void run() {
                                        if ( Preferences.isEnabled( "responsible_driving" ) && Preferences.isEnabled( "speakerphone_connected" ) ) // Show enchanted overlay
                                            DeviceLocker.updateEnchantedOverlay( mContext );
                                        mHandler.removeCallbacks( mRunnable );
                                        mHandler = null;
                                        wakeLock.release();
                                    }
                                };
                                mHandler.postDelayed( mRunnable, 30000 );
                            }

                            endUpdates();
                        }
                    }
                };

                // The listener is bound to this client, so disconnecting it in endUpdates also
                // stops these updates.
                LocationServices.FusedLocationApi.requestLocationUpdates( mGoogleApiClient, locationRequest, mLocationCallback );
            } else {
                endUpdates();
            }
        } else {
            // With no cached fix, the LockActivator service is started directly instead of through
            // the geofence.
            AppLog.msg( "Location not yet available" );
            final Intent i = new Intent( mContext, LockActivator.class );
            mContext.startService( i );
        }
    }

    /**
     * Suspension is ignored; the client keeps its current state.
     */
    @Override public void onConnectionSuspended(int i) {
    }

    /**
     * Failure is ignored, so no updates or geofence are set up for this instance.
     */
    @Override public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Resets the tracking state first so the next session starts fresh. The geofence is removed
     * and the client disconnected only while it is connected, and the client reference is always
     * cleared.
     */
    public void endUpdates() {
        mPreviousLat = 0;
        mPreviousLon = 0;
        mCounter = 0;

        if ( mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
            AppLog.msg( "End updates" );
            LocationServices.GeofencingApi.removeGeofences( mGoogleApiClient, new ArrayList<String>() {{ add( "Geo-assist-lock-area" ); }} );
            mGoogleApiClient.disconnect();
        }

        mGoogleApiClient = null;
    }

    /**
     * Only builds and connects a client when Play Services is installed; otherwise no callbacks
     * arrive and nothing is tracked.
     */
    private void connectService() {
        final boolean googlePlayServicesInstalled = APK.isGooglePlayServicesInstalled();

        if ( googlePlayServicesInstalled ) {
            AppLog.msg( "Location service connection established" );
            mGoogleApiClient = new GoogleApiClient.Builder( mContext )
                    .addApi( LocationServices.API )
                    .addConnectionCallbacks( this )
                    .addOnConnectionFailedListener( this )
                    .build();
            mGoogleApiClient.connect();
        } else {
            AppLog.msg( "GPS connection failed" );
        }
    }
}
