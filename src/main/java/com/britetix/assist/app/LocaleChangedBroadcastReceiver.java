/*
 * Rebuilds the app's notification channels whenever the system locale changes. createAndRegister
 * registers a new instance for ACTION_LOCALE_CHANGED, and onReceive asks six components to create
 * their channels again.
 */
package com.britetix.assist.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.britetix.assist.fwu.FirmwareUpdateNotification;
import com.britetix.assist.rateproduct.RateProductNotification;
import com.britetix.assist.registration.ProductRegistrationNotification;
import com.britetix.assist.update.china.ChinaUpdater;
import com.lanvobex.jabraassist.service.BritetixServiceConnector;
import com.lanvobex.jabraassist.service.modules.BatteryNotificationChecker;

/**
 * Registered to listen to locale changes.
 *
 * Upon locale changed event, will resolve notification channel names for given system-wide locale.
 *
 */
class LocaleChangedBroadcastReceiver extends BroadcastReceiver
{
    public static LocaleChangedBroadcastReceiver createAndRegister(Context context)
    {
        LocaleChangedBroadcastReceiver receiver = new LocaleChangedBroadcastReceiver();
        // Each call registers a separate receiver, so calling it twice would make every locale
        // change rebuild the channels twice.
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        recreateNotificationChannels(context);
    }

    /**
     * Runs on every broadcast, so each of the six create calls must tolerate channels that already
     * exist.
     */
    private void recreateNotificationChannels(Context context) {
        RateProductNotification.createNotificationChannel(context);
        BritetixServiceConnector.createNotificationChannel(context);
        FirmwareUpdateNotification.createNotificationChannel(context);
        ChinaUpdater.createNotificationChannel(context);
        ProductRegistrationNotification.createNotificationChannel(context);
        BatteryNotificationChecker.createNotificationChannel(context);
    }

}
