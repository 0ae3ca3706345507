/*
 * On phones matched by a hard-coded manufacturer or model list, briefly opens a Bluetooth SCO
 * channel, plays a block of silence on it and closes it again. run registers a receiver for SCO
 * state broadcasts. Half a second later it asks the ScoChannel to open. On the connected
 * broadcast, the receiver marks the channel open, plays, closes it and unregisters itself.
 * mScoChannel is shared by the delayed runnable and the receiver, and it is set only when the
 * phone matches.
 */
package com.britetix.assist.tts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.diagnostics.PhoneInfo;

import java.util.Arrays;
import java.util.List;

public class AudioRouteFix {
    private static final String TAG = "AudioRouteFix";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, so
     * that thread must have one; the delayed open request runs on it.
     */
    private Handler mHandler = new Handler();
    private ScoChannel mScoChannel;
    private BroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver();

    private List<String> googlePixelModelNames = Arrays.asList(new String[]{"Pixel", "Pixel XL"});

    public void run(Context appContext) {
        if (phoneNeedsFix(appContext)) {
            AudioManager am = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
            mScoChannel = new ScoChannel(am);

            IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            // The receiver is registered before the open request is posted, so the connected
            // broadcast that the request triggers can reach it.
            appContext.registerReceiver(mBroadcastReceiver, filter);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScoChannel.requestOpen();
                }
            }, 500);
        }
    }

    /**
     * Method to determine whether the phone need this fix or not.
     *
     * It checks the manufacturer and model name of the phone to hard-code the phone models that
     * needs this fix.
     *
     * @return true if the phone need this fix, false otherwise.
     */
    private boolean phoneNeedsFix(Context appContext) {
        PhoneInfo phoneInfo = new PhoneInfo(appContext);
        // The manufacturer must match one lowercase name exactly, case included; a null
        // manufacturer or model just skips that test and falls through.
        if (phoneInfo.phoneManufacturer() != null) {
            // Samsung
            if (phoneInfo.phoneManufacturer().equals("samsung")) {
                return true;
            }
        }
        if (phoneInfo.phoneModel() != null) {
            // Google Pixel
            if (googlePixelModelNames.contains(phoneInfo.phoneModel())) {
                return true;
            }
        }
        return false;
    }

    private class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logg.v(TAG, "Bcast action " + intent.getAction());
            switch (intent.getAction()) {
                case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED: {
                    // A missing extra yields -999, which matches no case and is ignored; the
                    // connecting state only logs.
                    int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -999);
                    switch (state) {
                        case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                            Logg.v(TAG, "AM SCO state : connecting");
                            break;
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            Logg.v(TAG, "AM SCO state : connected");
                            mScoChannel.onOpen();
                            mScoChannel.play(true);
                            // The fix is done: later SCO connections, such as calls, are left alone.
                            context.unregisterReceiver(this);
                            break;
                        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                            Logg.v(TAG, "AM SCO state : disconnected");
                            mScoChannel.onClose();
                            break;
                    }
                    break;
                }
            }
        }
    }
}
