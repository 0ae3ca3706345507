/*
 * Holds the numeric id of the connected headset model in a singleton and notifies observers when a
 * TYPE_HEADSET_ID event changes it. The cache starts at the ordinal of BritetixDevices.NONE, and
 * every new observer gets the cached id immediately.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;

import com.britetix.assist.app.ObservableBase;
import com.britetix.assist.app.ServiceModuleObservable;
import com.britetix.assist.devices.BritetixDevices;

import java.io.Serializable;
import java.util.Observer;

public class DeviceIdManager extends ServiceModuleObservable {

    private static DeviceIdManager ourInstance = new DeviceIdManager();

    public static DeviceIdManager getInstance() {
        return ourInstance;
    }

    private DeviceIdManager() {
    }

    /**
     * Pushes the current id to o once, without registering it for later changes.
     */
    public void observeLatest(Observer o) {
        o.update(this, mDeviceIdCache);
    }

    @Override
    public void addObserver(Observer o) {
        super.addObserver(o);
        o.update(this, mDeviceIdCache);
    }

    private int mDeviceIdCache = BritetixDevices.NONE.ordinal();

    @Override
    public ObservableBase.Observables getId() {
        return ObservableBase.Observables.DEVICE_ID_MANAGER;
    }

    @Override
    public void onEvent(Context context, int eventID, String extraString, boolean extraBoolean, Serializable extraObject) {
        switch (eventID) {
            case TYPE_HEADSET_ID:
                // extraString must be a decimal integer or parseInt throws; a repeat of the cached
                // id notifies nobody.
                setDeviceId(Integer.parseInt(extraString));
                break;
        }
    }

    private void setDeviceId(int deviceId) {
        if (deviceId != mDeviceIdCache) {
            mDeviceIdCache = deviceId;
            setChanged();
            notifyObservers(mDeviceIdCache);
        }
    }

}
