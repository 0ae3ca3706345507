/*
 * Reports location permissions as always granted and ignores requests and observer registration.
 * Being package-private, it can only be created from this package.
 */
package com.britetix.assist.permissions;

import java.util.Observer;

class LegacyPermissionsManager implements IPermissionsManager {

    @Override public boolean hasLocationPermissions() {
        return true;
    }

    @Override public void requestLocationPermissions() {

    }

    @Override public void registerObserver(final Observer observer) {

    }

    @Override public void unregisterObserver(final Observer observer) {

    }
}
