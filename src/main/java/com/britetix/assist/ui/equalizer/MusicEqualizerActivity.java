/*
 * Hosts the music equalizer screen, which shows either a simple or an advanced fragment in one
 * container, chosen by the state the shared EqualizerImpl singleton reports. The equalizer is
 * opened on create. On each resume the activity asks it to refresh headset data and to answer
 * asynchronously. The equalizer is closed on destroy only when the activity is finishing. Headset
 * status broadcasts end the screen once the primary connection is no longer reported as connected.
 * Description calls from the fragments are forwarded to a MusicStateObserver that follows start
 * and stop.
 */
package com.britetix.assist.ui.equalizer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ui.ActivityBase;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.ServiceModule;
import com.lanvobex.jabraassist.utils.HeadsetStatus;

/**
 * Main activity for the equalizer module, will contain simple and advanced
 * views.
 */
public class MusicEqualizerActivity extends ActivityBase implements HeadsetStatus.HeadsetStatusListener, SimpleMusicEqualizerFragment.Listener {
    
    private MusicStateObserver mMusicStateObserver;
    private SimpleMusicEqualizerFragment mSimpleEqFragment;
    private AdvancedMusicEqualizerFragment mAdvancedEqFragment;
	/**
	 * Set in onStart and cleared... set true in onStop; the asynchronous profile callbacks check
	 * it so that no fragment transaction is committed while the activity is stopped.
	 */
	private boolean stopped;
	
	private Equalizer equalizer;
	/**
	 * Elapsed-realtime timestamp of the last accepted menu click; it starts at 0, so the first
	 * click is accepted.
	 */
	private long lastMenuClick;
    
    public static void start(Context context) {
        final Intent intent = new Intent(context, MusicEqualizerActivity.class);
        context.startActivity(intent);
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_music_equalizer);
        setTitle(getString(R.string.simple_music_equalizer_screen_title));

        equalizer = EqualizerImpl.INSTANCE;
        equalizer.open();
        mMusicStateObserver = new MusicStateObserver(this);
    }

    /**
     * Menu item click dispatcher
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final long currentTime = SystemClock.elapsedRealtime();
		// Debounces menu clicks to one per 500 ms. For example, a click at 10,000 is accepted; one
		// at 10,300 fails because 10,000 < 9,800 is false, and returns false; one at 10,600 passes
		// because 10,000 < 10,100.
		if (lastMenuClick < currentTime - 500){
			lastMenuClick = currentTime;

			switch (item.getItemId()) {
			case R.id.actionEqAdvanced:
				showAdvancedFragment();
				return true;
			case R.id.actionEqSimple:
				showSimpleFragment();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		} else{
			return false;
		}
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return true;
    }
    
    private void showCorrectFragment(){
		// Asks only while no fragment exists, so later resumes keep the current view.
		// getAudioProfile posts its answer immediately when bands are known, otherwise after a
		// delay, and never answers if bands are still missing.
		if (mSimpleEqFragment == null && mAdvancedEqFragment == null){
			equalizer.getAudioProfile(new AudioProfileListener.BaseAudioProfileListener(){

				@Override
				public void onSimpleAudioProfileReceived(float basicSliderPosition) {
					if (!MusicEqualizerActivity.this.stopped){
						if (!closeIfUnsupportedNumberOfBands()){
							showSimpleFragment();
						}
					}
				}

				@Override
				public void onAdvancedAudioProfileReceived(float[] advancedSliderPosition, long[] frequencybands) {
					if (!MusicEqualizerActivity.this.stopped){
						if (!closeIfUnsupportedNumberOfBands()){
							showAdvancedFragment();
						}
					}
				}
				
				private boolean closeIfUnsupportedNumberOfBands(){
					// getNumberOfBands returns 5 when no band data exists, and the basic curve in
					// EqualizerImpl has five rows; any other count finishes the screen.
					if (MusicEqualizerActivity.this.equalizer.getNumberOfBands() != 5){
						Logg.d("Equalizer", "Unsupported number of EQ bands: " + equalizer.getNumberOfBands());
						finish();
						return true;
					} else{
						return false;
					}
				}			
			});
		}
    }

    private void showSimpleFragment() {
        if (mSimpleEqFragment == null) {
            // Reuses a fragment the fragment manager already holds under this tag, for example
            // after recreation, instead of adding a second instance.
            mSimpleEqFragment = (SimpleMusicEqualizerFragment) getSupportFragmentManager().findFragmentByTag("SIMPLE_EQ");
            if (mSimpleEqFragment == null) {
                mSimpleEqFragment = SimpleMusicEqualizerFragment.newInstance();
            }
        }

        // Add/replace/hide/show inside a transaction
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, mSimpleEqFragment, "SIMPLE_EQ")
                .commit();
        
        ((TextView)findViewById(R.id.equalizer_type)).setText(R.string.equalizer_simple_music_subtitle);
    }

    private void showAdvancedFragment() {
        if (mAdvancedEqFragment == null) {
            mAdvancedEqFragment = (AdvancedMusicEqualizerFragment) getSupportFragmentManager().findFragmentByTag("ADV_EQ");
            if (mAdvancedEqFragment == null) {
                mAdvancedEqFragment = AdvancedMusicEqualizerFragment.newInstance();
            }
        }

        // Add/replace/hide/show inside a transaction
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.container, mAdvancedEqFragment, "ADV_EQ")
                .commit();
        
        // The advanced view drops any description that the simple view had set.
        clearUnchangeableDescription();
        ((TextView)findViewById(R.id.equalizer_type)).setText(R.string.equalizer_advanced_music_subtitle);
    }
    
    private void hideFragments() {
        // Hide everything
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // An empty placeholder fragment keeps both views hidden until the profile answer arrives.
        trans.replace(R.id.container, new Fragment());
        trans.commit();
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		stopped = false;
		mMusicStateObserver.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		stopped = true;
		mMusicStateObserver.onStop();
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
        // hide views until equalizer type has been determined (and correct view displayed); later
        // resumes keep the view already shown
        if (mSimpleEqFragment == null && mAdvancedEqFragment == null) hideFragments();
        // Must run before showCorrectFragment. When the last headset report is older than 500 ms,
        // refreshData clears the cached bands and re-requests them, so the profile answer then
        // waits for fresh data.
        equalizer.refreshData();
        HeadsetStatus.getInstance().registerListener(this);
        showCorrectFragment();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	HeadsetStatus.getInstance().unregisterListener(this);
    }

    @Override
	public void onReceive(int broadcastId, String message) {
        // 1000: headset connection status broadcast
        if (broadcastId == ServiceModule.TYPE_CONNECTION_PRIMARY && !"connected".equals(message)) {
            finish();
        }
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing only when finishing leaves the singleton open across recreation. close defers
        // its teardown, and a later open cancels that pending teardown.
        if (isFinishing()){
            equalizer.close();
        }
	}

	@Override
	public void clearUnchangeableDescription() {
		mMusicStateObserver.clearUnchangeableDescription();
	}

	@Override
	public void setUnchangeableDescription(int descriptionId) {
		mMusicStateObserver.setUnchangeableDescription(descriptionId);
	}
}
