/*
 * Holds a single IPermissionsManager. The first getInstance call creates a NewPermissionsManager,
 * and later calls return that same object.
 */
package com.britetix.assist.permissions;

public class PermissionsManager {
    public static final int PERMISSIONS_REQUEST_CODE = 666;

    private static IPermissionsManager ourInstance;

    public static IPermissionsManager getInstance() {
        if (ourInstance == null) {
            ourInstance = getPermissionsManager();
        }
        return ourInstance;
    }

    private static IPermissionsManager getPermissionsManager() {
        return new NewPermissionsManager();
    }
}
