/*
 * Drives the play/pause, next and previous buttons and a hint text that control whichever player
 * receives system media keys, falling back to a looping bundled sample song. onStart begins a
 * one-second poll that reads AudioManager.isMusicActive into mState, and handleState redraws the
 * controls from it. Clicks send media key events and schedule extra polls shortly afterwards.
 * Pressing play also schedules the sample to start two seconds later if no music became active; it
 * requests audio focus so focus changes can duck or restore it. onStop cancels every pending task,
 * releases the player and gives up focus.
 */
package com.britetix.assist.ui.equalizer;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.britetix.assist.app.AssistApp;
import com.britetix.assist.diagnostics.Logg;
import com.lanvobex.jabraassist.R;

public class MusicStateObserver {

	/**
	 * Milliseconds that handleState ignores polls after next or previous, covering the gap while
	 * the other player changes tracks.
	 */
	private static final long PLAYBACK_GAP = 500;
	private static final String TAG = "MusicStateObserver";
	/**
	 * Wait after a play press before checking whether any player responded; only if music is still
	 * inactive does the sample start.
	 */
	private static final long DELAY_BEFORE_BRITETIX_SAMPLE_STARTS_MILLIS = 2000;
	private static final long UI_UPDATE_MILLIS = 1000; // update UI state to make sure change in music player is detected
	private static final int PAUSE_BUTTON_ID = R.drawable.icon_pause;
	private static final int PLAY_BUTTON_ID = R.drawable.icon_play;
	private static final float DUCKED_VOLUME = .3f;
	private static final int SAMPLE_SONG = R.raw.equalizer_sample_song;

	private float volumeBeforeDucking;
	/**
	 * Wall-clock time a poll last saw the sample playing; 0 means never, which
	 * wasSamplePlayingMillisecondsAgo treats as not recent.
	 */
	private long lastTimeSamplePlayed;
	private MediaPlayer mMediaPlayer;
	/**
	 * Created on the constructing thread and carries the poll, the delayed re-checks, the unlock
	 * and the sample start, so onStop can clear them all at once.
	 */
	private Handler mMusicState = new Handler();
	private State mState = State.PAUSED;
	/**
	 * Set by next and previous; while true, polls still update mState but leave the views
	 * untouched.
	 */
	private boolean mStateLocked = false;
	private boolean descriptionLock = false;
	private AudioManager mAudioManager;

	private enum State {
		PLAYING,
		PAUSED
	}

	/**
	 * Only full gain and duckable transient loss are handled. An IllegalStateException from the
	 * player is logged rather than propagated.
	 */
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

		@Override
		public void onAudioFocusChange(int focusChange) {
			switch(focusChange) {
				case AudioManager.AUDIOFOCUS_GAIN:
					try {
						fullVolume();
					} catch (IllegalStateException e) {
						Logg.e(TAG, e.getMessage());
					}
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					try {
						duck();
					} catch (IllegalStateException e) {
						Logg.e(TAG, e.getMessage());
					}
					break;
			}
		}
	};

	/**
	 * Posts itself again one second after each check, so the controls follow changes made in other
	 * apps until onStop.
	 */
	private final Runnable mUiUpdate = new Runnable() {
		@Override
		public void run() {
			updateMusicPlayingState();
			mMusicState.postDelayed(mUiUpdate, UI_UPDATE_MILLIS);
		}
	};

	/**
	 * If the media key produced no active music within the delay, the bundled sample plays
	 * instead.
	 */
	private final Runnable mStartSample = new Runnable() {
		@Override
		public void run() {
			if(!mAudioManager.isMusicActive()) {
				startSampleSong();
				requestFocus();
			}
		}
	};
	private final Runnable unlockState = new Runnable() {
		@Override
		public void run() {
			mStateLocked = false;
		}

	};

	private final TextView playText;
	private final ImageButton playPauseBtn;
	private final ImageButton nextBtn;
	private final ImageButton previousBtn;

	/**
	 * The sample player is created here so it is ready when play is pressed; all three buttons
	 * share the debounced listener.
	 */
	public MusicStateObserver(View parent) {
		mAudioManager = (AudioManager) parent.getContext().getSystemService(Activity.AUDIO_SERVICE);
		mediaPlayer();

		playText = (TextView) parent.findViewById(R.id.play_control_message);

		playPauseBtn = (ImageButton) parent.findViewById(R.id.play_pause_btn);
		playPauseBtn.setOnClickListener(onClick);
		nextBtn = (ImageButton) parent.findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(onClick);
		previousBtn = (ImageButton) parent.findViewById(R.id.prev_btn);
		previousBtn.setOnClickListener(onClick);

	}

	public MusicStateObserver(Activity parent) {
		mAudioManager = (AudioManager) parent.getSystemService(Activity.AUDIO_SERVICE);
		mediaPlayer();
		mMediaPlayer.setLooping(true);
		playText = (TextView) parent.findViewById(R.id.play_control_message);

		playPauseBtn = (ImageButton) parent.findViewById(R.id.play_pause_btn);
		playPauseBtn.setOnClickListener(onClick);
		nextBtn = (ImageButton) parent.findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(onClick);
		previousBtn = (ImageButton) parent.findViewById(R.id.prev_btn);
		previousBtn.setOnClickListener(onClick);
	}

	private void fullVolume() {
		if(mediaPlayer().isPlaying()) {
			mediaPlayer().setVolume(1f, 1f);
		}
	}

	private void duck() {
		if(shouldDuck()) {
			// Stores the stream volume as a fraction, e.g. 9 of 15 steps = 0.6. Focus gain restores
			// full player volume.
			volumeBeforeDucking = getCurrentVolumeInFraction();
			mediaPlayer().setVolume(DUCKED_VOLUME, DUCKED_VOLUME);
		}
	}

	private boolean shouldDuck() {
		// Ducks only while the sample plays and the stream is above 30% of its max, e.g. 9 of 15
		// steps (0.6) ducks, 4 of 15 (about 0.27) does not.
		return mediaPlayer().isPlaying() && getCurrentVolumeInFraction() > DUCKED_VOLUME;
	}

	private float getCurrentVolumeInFraction() {
		// Casting before the division keeps the fraction; integer division would give 0 for any
		// volume below max.
		return (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	private void requestFocus() {
		mAudioManager.requestAudioFocus(
				mAudioFocusChangeListener,
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN
		);
	}

	private void abandonFocus() {
		mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
	}

	public void onStart() {
		mMusicState.post(mUiUpdate);
	}

	public void onStop() {
		// Passing null drops every pending runnable, including delayed re-checks, the unlock and
		// the sample start.
		mMusicState.removeCallbacksAndMessages(null);
		if(mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			abandonFocus();
		}
	}

	/**
	 * mState covers any active music, the sample's or another app's, while lastTimeSamplePlayed
	 * tracks the sample alone so handleState can tell them apart.
	 */
	private void updateMusicPlayingState() {
		if(mediaPlayer().isPlaying()) {
			lastTimeSamplePlayed = System.currentTimeMillis();
		}
		if(mAudioManager.isMusicActive()) {
			mState = State.PLAYING;
		} else {
			mState = State.PAUSED;
		}
		handleState();
	}

	private boolean wasSamplePlayingMillisecondsAgo(long milliseconds) {
		// With 1500 ms, a sample last seen at t still counts at t+1499 but not at t+1500.
		return lastTimeSamplePlayed == 0 ? false : System.currentTimeMillis() - lastTimeSamplePlayed < milliseconds;
	}

	private void lockStateForMillis(long mills) {
		mStateLocked = true;
		mMusicState.postDelayed(unlockState, mills);
	}

	private void handleState() {
		if(mStateLocked) {
			return;
		}
		switch(mState) {
			case PLAYING:
				// Next and previous appear only when another app's player is active, not the
				// sample.
				if(!mediaPlayer().isPlaying() && mAudioManager.isMusicActive()) {
					showPreviousNextIfNecessary();
				} else {
					setPreviousNextVisibility(View.GONE);
				}

				if(playText != null && !descriptionLock) {
					playText.setText(R.string.play_music_pause_info);
				}
				playPauseBtn.setImageResource(PAUSE_BUTTON_ID);
			break;
			case PAUSED:
				if(playText != null && !descriptionLock) {
					playText.setText(R.string.play_music_play_info);
				}
				setPreviousNextVisibility(View.GONE);
				playPauseBtn.setImageResource(PLAY_BUTTON_ID);
				break;
		}
	}

	private void showPreviousNextIfNecessary() {
		// The 1500 ms window spans more than one poll, so the buttons stay hidden briefly after
		// the sample stops.
		if(wasSamplePlayingMillisecondsAgo(UI_UPDATE_MILLIS + 500)) {// +500 extra to account for errors
			setPreviousNextVisibility(View.GONE);
		} else {
			setPreviousNextVisibility(View.VISIBLE);
		}
	}

	private void setPreviousNextVisibility(int visibility) {
		nextBtn.setVisibility(visibility);
		previousBtn.setVisibility(visibility);
	}

	/**
	 * Pins a message in playText; polls won't overwrite it until clearUnchangeableDescription.
	 */
	void setUnchangeableDescription(int descriptionResId) {
		playText.setText(descriptionResId);
		descriptionLock = true;
	}

	void clearUnchangeableDescription() {
		descriptionLock = false;
		// refresh the text after restore
		handleState();
	}

	private void sendStopMusicIntent() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AudioBroadcasts.sendAudioKeyevent(mAudioManager, KeyEvent.KEYCODE_MEDIA_PAUSE);
		} else {
			AudioBroadcasts.createIntent("pause");
		}
	}

	public void buttonClicked(View v) {
		switch(v.getId()) {
			case R.id.play_pause_btn:
				if(mState == State.PAUSED) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						AudioBroadcasts.sendAudioKeyevent(mAudioManager, KeyEvent.KEYCODE_MEDIA_PLAY);
					} else {
						AudioBroadcasts.createIntent("play");
					}
					// The pause branch cancels this, so pressing play then pause within two
					// seconds doesn't start the sample later.
					mMusicState.postDelayed(mStartSample, DELAY_BEFORE_BRITETIX_SAMPLE_STARTS_MILLIS);
					updateMusicPlayingState();
					updateMusicPlayerStateWithDelay(v);
				} else if(mState == State.PLAYING) {

					// Focus is released only when the sample was the one playing; the pause key
					// still goes to the system player either way.
					if(mediaPlayer().isPlaying()) {
						mediaPlayer().pause();
						abandonFocus();
					}

					sendStopMusicIntent();
					mMusicState.removeCallbacks(mStartSample);
					updateMusicPlayingState();

					updateMusicPlayerStateWithDelay(v);
				}
				break;

			case R.id.next_btn:
				// Freezes the controls before sending the key, so the track change isn't shown as
				// a pause.
				lockStateForMillis(PLAYBACK_GAP);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					AudioBroadcasts.sendAudioKeyevent(mAudioManager, KeyEvent.KEYCODE_MEDIA_NEXT);
				} else {
					AudioBroadcasts.createIntent("next");
				}
				break;

			case R.id.prev_btn:
				lockStateForMillis(PLAYBACK_GAP);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					AudioBroadcasts.sendAudioKeyevent(mAudioManager, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
				} else {
					AudioBroadcasts.createIntent("previous");
				}
				break;

		}

		// Three follow-up polls at 55, 100 and 200 ms catch state changes that land shortly after
		// the key event.
		updateMusicPlayerStateWithDelay(v);
	}

	private void updateMusicPlayerStateWithDelay(View v) {
		mMusicState.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateMusicPlayingState();
			}
		}, 55); // magic delay, system fast inter-song switching
		mMusicState.postDelayed(new Runnable() {
			@Override public void run() {
				updateMusicPlayingState();
			}
		}, 100);
		mMusicState.postDelayed(new Runnable() {
			@Override public void run() {
				updateMusicPlayingState();
			}
		}, 200);
	}

	private void startSampleSong() {
		requestFocus();
		mediaPlayer().start();
	}

	/**
	 * Lazily creates the looping sample player; after onStop nulls it, the next call builds a
	 * fresh one.
	 */
	private MediaPlayer mediaPlayer() {
		if(mMediaPlayer != null) {
			return mMediaPlayer;
		}
		mMediaPlayer = MediaPlayer.create(AssistApp.instance().context(), SAMPLE_SONG);
		mMediaPlayer.setLooping(true);
		return mMediaPlayer;
	}

	/**
	 * One listener serves all three buttons, so the 400 ms debounce spans them: after a click at
	 * 1000 ms, clicks up to 1400 ms are dropped and one at 1401 ms passes. elapsedRealtime is
	 * monotonic, so wall-clock changes don't affect it.
	 */
	private final View.OnClickListener onClick = new View.OnClickListener() {
		long lastClick = 0;
		@Override
		public void onClick(View view) {
			final long millis = SystemClock.elapsedRealtime();
			if(lastClick + 400 < millis) { // this makes calls to the system less then 3 times/sec from the play button
				lastClick = millis;
				// Clicks reach buttonClicked only on API 19 and above.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					buttonClicked(view);
				}
			}

		}
	};
}
