/*
 * Static helpers that control music playback in other apps, either by broadcasting a music service
 * command intent or by dispatching a media key press through AudioManager.
 */
package com.britetix.assist.ui.equalizer;

import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

public class AudioBroadcasts {

    private AudioBroadcasts(){}

    public interface Music {
        String SERVICECMD = "com.android.music.musicservicecommand";
        String CMDNAME = "command";
        String CMDTOGGLEPAUSE = "togglepause";
        String CMDSTOP = "stop";
        String CMDPAUSE = "pause";
        String CMDPLAY = "play";
        String CMDPREVIOUS = "previous";
        String CMDNEXT = "next";
    }

    /**
     * The intent's action is SERVICECMD and the command goes in the CMDNAME extra, e.g. CMDPAUSE
     * for a pause.
     */
    public static Intent createIntent(String command){
        Intent intent = new Intent(AudioBroadcasts.Music.SERVICECMD);
        intent.putExtra(AudioBroadcasts.Music.CMDNAME, command);
        return intent;
    }


    public static void sendAudioKeyevent(AudioManager audioManager, int keyCode) {
        // Dispatches a key press as a down event followed by an up event one millisecond later
        long eventTime = SystemClock.uptimeMillis() - 1;
        // The down time starts one millisecond in the past, so the up event lands on the current
        // uptime.
        KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
        audioManager.dispatchMediaKeyEvent(downEvent);
        eventTime += 1;
        KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
        audioManager.dispatchMediaKeyEvent(upEvent);
    }
}
