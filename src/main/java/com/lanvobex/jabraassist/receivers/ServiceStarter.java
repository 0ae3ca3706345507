/*
 * Starts BritetixServiceConnector for any broadcast it receives, without checking the action. On
 * Android 8.0 (API 26) and later it uses startForegroundService, because background service starts
 * are restricted there. A service started that way must call startForeground soon after it starts.
 */
package com.lanvobex.jabraassist.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.britetix.assist.diagnostics.AppLog;
import com.lanvobex.jabraassist.service.BritetixServiceConnector;

/**
 * Starts the BritetixServiceConnector service when a broadcast is received.
 */

public class ServiceStarter extends BroadcastReceiver
{
    public static final String CLASS_NAME = "ServiceStarter";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AppLog.msg( CLASS_NAME,
                    "Starting JavaServiceConnector - "
                            + "User detected! "
                            + "(Just started to use device.)",
                    intent );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            context.startForegroundService( new Intent( context, BritetixServiceConnector.class ) );
        } else {
            context.startService( new Intent( context, BritetixServiceConnector.class ) );
        }
    }
}
