/*
 * Contract for checking and requesting location permissions, with observers that can be registered
 * and removed.
 */
package com.britetix.assist.permissions;

import java.util.Observer;

public interface IPermissionsManager {

    boolean hasLocationPermissions();

    void requestLocationPermissions();

    void registerObserver(Observer observer);

    void unregisterObserver(Observer observer);
}
