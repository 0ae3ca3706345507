/*
 * Listens for phone-state broadcasts and, once the call state is back to idle, starts
 * TextToSpeechService with its resume action so that messages queued during a call get spoken.
 */
package com.britetix.assist.service.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.diagnostics.AppLog;

/**
 * This class serves to figure out the phone's state through broadcasts.
 */
public class PhoneStateBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "PhoneStateBroadcastReceiver";

    public PhoneStateBroadcastReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        AppLog.msg(TAG, state);

        // Only the idle state triggers a resume; ringing and off-hook states are just logged, and
        // a missing extra leaves state null, which fails this check without throwing.
        if(TelephonyManager.EXTRA_STATE_IDLE.equals(state))
        {
            Logg.d(TAG, "Resuming TTS Service");
            TextToSpeechService.resume(context);
        }
    }
}
