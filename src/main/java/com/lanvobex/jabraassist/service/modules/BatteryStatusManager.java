/*
 * Keeps the last battery level in a process-wide singleton and passes changes to observers
 * registered through the observable base class. onEvent parses TYPE_BATTERY_LEVEL data, and
 * setBatteryStatus notifies only when the value differs from the cache.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.Context;
import android.os.Handler;

import com.britetix.assist.app.ObservableBase;
import com.britetix.assist.app.ServiceModuleObservable;

import java.io.Serializable;
import java.util.Observer;

public class BatteryStatusManager extends ServiceModuleObservable {

    private static BatteryStatusManager ourInstance = new BatteryStatusManager();

    private final Handler mBatteryStatusHandler = new Handler();

    public static BatteryStatusManager getInstance() {
        return ourInstance;
    }

    private BatteryStatusManager() {
    }

    @Override
    public void addObserver(Observer observer) {
        super.addObserver(observer);
        // A new observer receives the cached level at once, which is 0 if no reading has arrived,
        // rather than waiting for the next change.
        observer.update(this, mCacheBatteryStatus);
    }

    @Override
    public void onEvent(Context context, int eventType, String data, boolean forced, Serializable usage) {

        switch (eventType) {
            case TYPE_BATTERY_LEVEL:
                // data must be a decimal integer, or parseInt throws.
                setBatteryStatus(Integer.parseInt(data));
                break;
        }
    }

    /**
     * Starts at 0, so a first reading of 0 notifies nobody; readings of 40 then 40 notify only
     * once.
     */
    private int mCacheBatteryStatus = 0;

    private void setBatteryStatus(int battery) {
        if(battery != mCacheBatteryStatus) {
            mCacheBatteryStatus = battery;
            setChanged();
            notifyObservers(mCacheBatteryStatus);
        }
        if(this.mCacheBatteryStatus == 0) {
            mBatteryStatusHandler.removeCallbacks(this.mBatteryStatusUpdater);
            mBatteryStatusHandler.postDelayed(mBatteryStatusUpdater, 5000);
        } else {
            mBatteryStatusHandler.removeCallbacks(this.mBatteryStatusUpdater);
        }
    }

    private final Runnable mBatteryStatusUpdater = new Runnable() {
        @Override
        public void run() {
        }
    };


    @Override
    public ObservableBase.Observables getId() {
        return ObservableBase.Observables.BATTERY_STATUS_MANAGER;
    }
}
