package com.britetix.assist.tts;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.britetix.assist.diagnostics.Logg;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens and closes a Bluetooth SCO audio channel and can play a short burst of silence on it.
 *
 * Call requestOpen() to initiate the channel and requestClose() to finish. The owner must
 * report the SCO state changes through onOpen() and onClose().
 */
class ScoChannel {
    private static final String TAG = "ScoChannel";

    private final AudioManager mAudioManager;
    private final AtomicBoolean isOpen = new AtomicBoolean(false);

    ScoChannel(AudioManager audioManager) {
        mAudioManager = audioManager;
    }

    void requestOpen() {
        Logg.v(TAG, "Requesting SCO to open");
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        mAudioManager.startBluetoothSco();
    }

    void requestClose() {
        Logg.v(TAG, "Requesting SCO to close");
        mAudioManager.stopBluetoothSco();
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mAudioManager.abandonAudioFocus(null);
    }

    void onOpen() {
        isOpen.set(true);
    }

    void onClose() {
        isOpen.set(false);
    }

    void play(boolean closeAfter) {
        if (isOpen.get()) {
            Logg.v(TAG, "Playing on sco");

            final int sampleRate = 8000;

            // Set up playback parameters
            int channels = AudioFormat.CHANNEL_OUT_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int bufsize = 2*AudioTrack.getMinBufferSize(sampleRate, channels, encoding);
            AudioTrack aout = new AudioTrack(AudioManager.STREAM_SYSTEM, sampleRate,
                    channels, encoding, bufsize, AudioTrack.MODE_STREAM);

            // Play a short block of silence over the channel
            aout.play();
            short[] buf = new short[1024];
            Arrays.fill(buf, (short)0);
            aout.write(buf, 0, buf.length);
            aout.flush();
            aout.stop();
            aout.release();

            if (closeAfter) {
                this.requestClose();
            }
        }
    }
}
