/*
 * Checks location permissions against the application context. To request them, it passes the
 * permission array to registered observers instead of asking the system itself. Requests made
 * while no observer is registered are queued. They are replayed as one array when the next
 * observer registers, and the queue is then emptied.
 */
package com.britetix.assist.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.app.ObservableBase;
import com.britetix.assist.diagnostics.Logg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Observer;

public class NewPermissionsManager extends ObservableBase implements IPermissionsManager {

    private static final String TAG = "NewPermissionsManager";
    private ArrayList<String> mAskForPermissionsList = new ArrayList<String>();
    private final Context mContext;

    /**
     * Requires AssistApp.instance() to be available before construction.
     */
    NewPermissionsManager() {
        mContext = AssistApp.instance().getApplicationContext();
    }

    public boolean hasLocationPermissions() {
        // Both fine and coarse location must be granted, and each check is logged.
        return checkPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public void requestLocationPermissions() {
        requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION});
    }

    private boolean checkPermission(String permission){
        boolean isGranted = ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
        Logg.d(TAG, "Checking permission: " + permission + " and it was " + (isGranted ? "Granted" : "Denied") + ".");
        return isGranted;
    }

    private void requestPermissions(String[] permissions_list) {
        if(countObservers() > 0) {
            // The changed flag is set first so notifyObservers delivers the array.
            setChanged();
            notifyObservers(permissions_list);
        }
        else {
            // Entries pile up without deduplication. Two location requests made before any
            // observer registers replay four permissions in one array.
            Collections.addAll(mAskForPermissionsList, permissions_list);
        }
    }

    @Override
    public void registerObserver(Observer observer) {
        addObserver(observer);
        if(!mAskForPermissionsList.isEmpty()) {
            // Runs after addObserver, so the replay takes the notify branch instead of being
            // queued again.
            requestPermissions(mAskForPermissionsList.toArray(new String[0]));
            mAskForPermissionsList.clear();
        }
    }

    @Override
    public void unregisterObserver(Observer observer) {
        deleteObserver(observer);
    }

    @Override
    public Observables getId() {
        return Observables.PERMISSIONS_MANAGER;
    }
}
