/*
 * Listens for telephony state broadcasts and logs every reported state. When the state returns to
 * idle, it schedules a resume request to the text-to-speech service for one second later.
 */
package com.britetix.assist.tts.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.diagnostics.Logg;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "PhoneStateBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        AppLog.msg(TAG, state);

        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            Logg.d(TAG, "Resuming TTS Service");
            // The Handler binds to the thread that runs onReceive, normally the main thread.
            // Ringing, off-hook and other states are only logged.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextToSpeechService.Companion.resume(context.getApplicationContext());
                }
            }, 1000);
        }
    }
}
