/*
 * Lets the user choose one of three call sound modes on the connected headset and play a looping
 * sample clip to hear the result. Radio selections go to BritetixDeviceState as sound modes, and
 * the mode the headset reports is checked back into the radio group without being sent again. A
 * phone state listener tracks whether a call is active, which hides the play button and changes
 * the instruction text through updateUi. Device and headset listeners live from onResume to
 * onPause, the player and phone listener are released in onStop, and the activity finishes when
 * the headset disconnects.
 */
package com.britetix.assist.ui.equalizer;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.AppLog;
import com.britetix.assist.firmware.BritetixDeviceState;
import com.britetix.assist.ui.ActivityBase;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;
import com.lanvobex.jabraassist.utils.Preferences;

public class CallEqualizerActivity  extends ActivityBase
        implements BritetixDeviceState.OnBritetixDeviceState, HeadsetStatus.HeadsetStatusListener  {

    /**
     * Icons swapped on the play/pause button; the pause icon shows while the sample plays.
     */
    private static final int PAUSE_BUTTON_ID = R.drawable.icon_pause;
    private static final int PLAY_BUTTON_ID = R.drawable.icon_play;
    /**
     * Raw sample clip, looped by mediaPlayer().
     */
    private static final int SAMPLE_SONG = R.raw.call_equalizer_sound;

    private MediaPlayer mMediaPlayer;
    private PhoneStateListener mPhoneListener;
    /**
     * Set by the phone listener: true while ringing or off hook, false when idle. While it is true
     * the sample cannot be started.
     */
    private boolean callActive;

    private TextView commandTextView;
    private ImageView deviceImage;
    private ImageView playPauseButton;

    /**
     * Minimum gap in milliseconds between accepted touches on the profile buttons, compared with
     * SystemClock.elapsedRealtime() minus lastUpdate.
     */
    private static final double THROTTLE_TIME = 250.0;
    private long lastUpdate;

    /**
     * Starts this activity
     *
     * @param context The context in which this activity is started
     */
    public static void start(final Context context) {
        context.startActivity(new Intent(context,  CallEqualizerActivity.class));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {
        setContentView(R.layout.activity_call_equalizer);

        // All three profile buttons share one throttled listener and thus one lastUpdate, so an
        // accepted touch on one blocks the others for 250 ms.
        findViewById(R.id.default_call_profile_checkbox).setOnTouchListener(throttledTouchListener);
        findViewById(R.id.optimized_for_treble_checkbox).setOnTouchListener(throttledTouchListener);
        findViewById(R.id.optimized_for_bass_checkbox).setOnTouchListener(throttledTouchListener);

        deviceImage = findTypedViewById(R.id.device_image);
        // The device id comes from preferences, -1 when absent; when no device matches, the
        // layout's default image stays.
        BritetixDevices britetixDevice = BritetixDevices.tryObtainFromNumericId(getConnectedDeviceId());
        if (britetixDevice != null) {
            deviceImage.setImageResource(britetixDevice.resDeviceImage());
        }
        playPauseButton = findTypedViewById(R.id.play_pause_btn);

        commandTextView = findTypedViewById(R.id.call_eq_sub);
        RadioGroup group = findTypedViewById(R.id.call_eq_radio_group);
        group.setOnCheckedChangeListener(profileSelectedListener);
    }

    /**
     * Every MotionEvent counts, not only taps. An event at least 250 ms after the last accepted
     * one records its time, toggles the button and returns false so normal handling continues; an
     * earlier event is consumed by returning true. E.g. after one accepted at 1000 ms, an event at
     * 1100 ms is swallowed and one at 1250 ms passes.
     */
    private View.OnTouchListener throttledTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            long currentTime = SystemClock.elapsedRealtime();
            if (currentTime - lastUpdate >= THROTTLE_TIME) {
                lastUpdate = currentTime;
                RadioButton rb = ((RadioButton) v);
                rb.toggle();
                return false;
            }
            //handled
            return true;
        }
    };

    /**
     * Maps the checked button to a sound mode sent to the headset; any other id, such as -1 when
     * the group is cleared, sends nothing.
     */
    private RadioGroup.OnCheckedChangeListener profileSelectedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            switch (checkedId) {
                case R.id.default_call_profile_checkbox:
                    BritetixDeviceState.getInstance().updateSoundMode(BritetixDeviceState.DEVICE_STATE_SOUND_MODE_NORMAL_AKA_BALANCED);
                    break;
                case R.id.optimized_for_treble_checkbox:
                    BritetixDeviceState.getInstance().updateSoundMode(BritetixDeviceState.DEVICE_STATE_SOUND_MODE_CALLS);
                    break;
                case R.id.optimized_for_bass_checkbox:
                    BritetixDeviceState.getInstance().updateSoundMode(BritetixDeviceState.DEVICE_STATE_SOUND_MODE_MUSIC);
                    break;
                default:
                    break;
            }
        }
    };

    private int getConnectedDeviceId() {
        return Preferences.getInt("connected_device_id", -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The phone listener is enabled here but disabled only in onStop, so call state keeps
        // updating while the activity is paused but not yet stopped.
        setEnabledPhoneListener(true);
        BritetixDeviceState.getInstance().registerListener(this);
        // The reply comes back through onBritetixDeviceState with type 2000, which is why the
        // listener is registered first.
        BritetixDeviceState.getInstance().checkStatus(BritetixDeviceState.DEVICE_STATE_SOUND_MODE);
        HeadsetStatus.getInstance().registerListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BritetixDeviceState.getInstance().unregisterListener(this);
        HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stopping releases the player and clears the field, so the next mediaPlayer() call
        // creates a fresh one; the icon is reset to play for when the screen returns.
        if (mMediaPlayer != null) {
            playPauseButton.setImageResource(PLAY_BUTTON_ID);
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        setEnabledPhoneListener(false);
    }

    // from BritetixDeviceState listener
    @Override
    public void onBritetixDeviceState(int type, int value, String parameter) {
        // Only sound mode updates are handled; other state types are ignored.
        if (type == BritetixDeviceState.DEVICE_STATE_SOUND_MODE) {
            handleSoundModeReceived(value);
        }
    }

    private void handleSoundModeReceived(int value) {
        // Detached while checking, so showing the headset's mode does not send it back.
        RadioGroup group = findTypedViewById(R.id.call_eq_radio_group);
        group.setOnCheckedChangeListener(null);
        // An unknown value leaves the current check as it is; the listener is reattached in every
        // case.
        switch (value) {
            case BritetixDeviceState.DEVICE_STATE_SOUND_MODE_NORMAL_AKA_BALANCED:
                group.check(R.id.default_call_profile_checkbox);
                break;
            case BritetixDeviceState.DEVICE_STATE_SOUND_MODE_CALLS:
                group.check(R.id.optimized_for_treble_checkbox);
                break;
            case BritetixDeviceState.DEVICE_STATE_SOUND_MODE_MUSIC:
                group.check(R.id.optimized_for_bass_checkbox);
                break;
            default:
                break;
        }
        group.setOnCheckedChangeListener(profileSelectedListener);
    }

    // from HeadsetStatus listener
    @Override
    public void onReceive(int cmd, String param) {
        // Any parameter other than "connected", including null, closes the screen; other commands
        // are ignored.
        if (cmd == ServiceModule.TYPE_CONNECTION_PRIMARY && !"connected".equals(param)) {
            // headset not connected
            finish();
        }
    }

    private void sendStopMusicIntent(final Context context) {
        // From API 19, other players are paused with a media pause key press through AudioManager;
        // older versions get the music service pause broadcast.
        if (Build.VERSION.SDK_INT >= 19) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioBroadcasts.sendAudioKeyevent(audioManager, KeyEvent.KEYCODE_MEDIA_PAUSE);
        } else {
            context.sendBroadcast(AudioBroadcasts.createIntent(AudioBroadcasts.Music.CMDPAUSE));
        }
    }

    /**
     * During a call or while playing, a click only pauses, and only if playing, so during a call
     * with nothing playing it does nothing. Otherwise other music is paused first and the looping
     * sample starts. Calling mediaPlayer() here creates the player on first use, even just to
     * check isPlaying, and updateUi then sets the text for the new state.
     */
    public void playPauseButtonClicked(View bt) {

        if(callActive || mediaPlayer().isPlaying()){
            if(mediaPlayer().isPlaying()) {
                mediaPlayer().pause();
                playPauseButton.setImageResource(PLAY_BUTTON_ID);
            }
        } else {
            sendStopMusicIntent(bt.getContext());
            mediaPlayer().start();
            playPauseButton.setImageResource(PAUSE_BUTTON_ID);
        }
        updateUi();
    }


    /**
     * Created on first use with the application context; looping keeps the sample running until it
     * is paused or stopped.
     */
    private MediaPlayer mediaPlayer() {
        if (mMediaPlayer != null) {
            return mMediaPlayer;
        }
        mMediaPlayer = MediaPlayer.create(AssistApp.instance().context(), SAMPLE_SONG);
        mMediaPlayer.setLooping(true);
        return mMediaPlayer;
    }

    private void setEnabledPhoneListener(boolean trueToEnableFalseToDisable) {
        // The listener object is created once and kept, because TelephonyManager.listen with
        // LISTEN_NONE removes the registration of the same object that was passed earlier.
        if (mPhoneListener == null) {
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_IDLE:
                            try {
                                // Failures in updateUi are logged instead of propagating out of
                                // the telephony callback.
                                callActive = false;
                                updateUi();
                            } catch (Exception e) {
                                AppLog.msg("CALL_STATE_EXCEPTION", e);
                            }
                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                        case TelephonyManager.CALL_STATE_RINGING:
                            try {
                                callActive = true;
                                updateUi();
                            } catch (Exception e) {
                                AppLog.msg("CALL_STATE_EXCEPTION", e);
                            }
                            break;
                    }
                }
            };
        }
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (trueToEnableFalseToDisable) {
            AppLog.msg("Create phone listener");
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        } else {
            AppLog.msg("Remove phone listener");
            telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * During a call the play button is hidden and the in-call text is set; otherwise the button
     * shows and the text depends on whether the sample is playing. mediaPlayer() is called here
     * too, which creates the player if needed.
     */
    private void updateUi(){
        if(callActive) {
            commandTextView.setText(R.string.call_eq_command_choose_in_current);
            playPauseButton.setVisibility(View.INVISIBLE);
        } else {
            if(mediaPlayer().isPlaying()) {
                commandTextView.setText(R.string.call_eq_command_choose_general);
                playPauseButton.setVisibility(View.VISIBLE);
            } else {
                commandTextView.setText(R.string.call_eq_command_wear_hs);
                playPauseButton.setVisibility(View.VISIBLE);
            }
        }

    }
}
