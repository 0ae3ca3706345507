/*
 * Catches Android's audio-becoming-noisy broadcast, which is sent when audio output is about to
 * move to the phone speaker, and passes it to one NoisyListener. createAndRegister builds a
 * receiver and registers it with the matching filter. The broadcast is dropped unless
 * setNoisyListener has been called.
 */
package com.lanvobex.jabraassist.service.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class NoisyBroadcastReceiver extends BroadcastReceiver {

    private static final String NOISY_ACTION = "android.media.AUDIO_BECOMING_NOISY";
    NoisyListener noisyListener;

    public static IntentFilter filter() {
        return new IntentFilter(NOISY_ACTION);
    }

    public static NoisyBroadcastReceiver createAndRegister(Context context) {
        NoisyBroadcastReceiver retval = new NoisyBroadcastReceiver();
        context.registerReceiver(retval, NoisyBroadcastReceiver.filter());
        return retval;
    }

    public void setNoisyListener(NoisyListener noisyListener) {
        this.noisyListener = noisyListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again because the receiver may be registered with a filter other
        // than filter().
        if (intent.getAction().equals(NOISY_ACTION)) {
            if (noisyListener != null) {
                noisyListener.becomingNoisy();
            }
        }
    }
}
