/*
 * Logs delivery reports for auto-replies sent by SmsReceiver, whose delivered intent carries the
 * "SMS_DELIVERED" action and a "number" extra. Only a RESULT_OK report is logged, with that
 * number.
 */
package com.lanvobex.jabraassist.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.britetix.assist.diagnostics.AppLog;

public class SmsDeliveredReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        if ( intent.getAction().equals( "SMS_DELIVERED" ) )
        {
            AppLog.msg( "Received delivery broadcast" );
            // The result code comes from the SMS system with the delivery broadcast; codes other
            // than RESULT_OK are ignored.
            switch ( getResultCode() )
            {
                case Activity.RESULT_OK:
                    AppLog.msg( "Result code OK" );

                    Bundle extras = intent.getExtras();
                    if(extras.containsKey( "number" )) {
                        AppLog.msg( "SMS delivered successfully to number", extras.getString( "number" ) );
                    }
                    break;
            }
        }
    }
}
