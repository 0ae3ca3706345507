/*
 * Base for app observables; each subclass reports which of the three Observables kinds it is
 * through getId.
 */
package com.britetix.assist.app;

import java.util.Observable;

public abstract class ObservableBase extends Observable
{
    public enum Observables
    {
        PERMISSIONS_MANAGER,
        BATTERY_STATUS_MANAGER,
        DEVICE_ID_MANAGER
    }


    // -------------------------- ABSTRACT METHODS --------------------------

    public abstract Observables getId();
}
