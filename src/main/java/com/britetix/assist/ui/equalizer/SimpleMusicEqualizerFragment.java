/*
 * Shows a single arc slider for the basic equalizer and keeps it in step with the profile held by
 * EqualizerImpl.INSTANCE. onCreate sets the equalizer before onViewCreated asks it for the current
 * profile. A simple value moves the arc, plays an intro animation on first creation and enables
 * the slider. An advanced profile instead dims and disables the arc, fades in a cover image and
 * pins a description through the host's Listener. Touching the cover opens a dialog whose Yes
 * replays the touch on the arc and returns to basic mode; slider moves are written back as a
 * fraction of the arc's maximum.
 */
package com.britetix.assist.ui.equalizer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.ext.view.SeekBarArc;
import com.britetix.assist.ext.view.SeekBarArcUtil;
import com.lanvobex.jabraassist.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleMusicEqualizerFragment extends Fragment {

	private static final String TAG = "SimpleMusicEqualizerFragment";
	private SeekBarArc mSeekBarArc;
	private ImageView advancedEqBackground;

	/**
	 * Stays false until a profile callback runs, so touches on the cover before then open no
	 * dialog.
	 */
	private boolean receivedAudioProfile = false;
	public static SimpleMusicEqualizerFragment newInstance() {
		Bundle bundle = new Bundle();
		SimpleMusicEqualizerFragment fragment = new SimpleMusicEqualizerFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	private Equalizer equalizer;

	@Override
	public View onCreateView(LayoutInflater inflater,
	                         ViewGroup container, Bundle savedInstanceState) {
		// Required for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);
		View rootView = LayoutInflater.from(getContext()).inflate(R.layout.equalizer_simple_fragment, container, false);
		setupTogglableFeatures(rootView);
		return rootView;
	}

	/**
	 * Hook for derived fragments to show/hide views after inflation.
	 * @param root - root view to be used for lookups
	 */
	public void setupTogglableFeatures(View root) {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_equalizer_simple, menu);
	}

	@Override
	public void onViewCreated(View rootView, final Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		mSeekBarArc = (SeekBarArc) rootView.findViewById(R.id.seek_bar);
		advancedEqBackground = (ImageView) rootView.findViewById(R.id.advanced_eq_background);
		// The cover consumes every touch it receives, so in advanced mode the arc changes only
		// through the dialog.
		advancedEqBackground.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Make sure user gets message before interaction can continue
				if(receivedAudioProfile && event.getAction() == MotionEvent.ACTION_DOWN) {
					showUseBasicEqualizerDialog(v, event);
				}
				return true; // all touch is consumed on this view. use basic eq button to continue
			}
		});

		final int color = ContextCompat.getColor(rootView.getContext(), R.color.color_eq_simple_arc_low);
		final int color1 = ContextCompat.getColor(rootView.getContext(), R.color.color_eq_simple_arc_high);
		final int colorArcDimmed = ContextCompat.getColor(rootView.getContext(), R.color.color_eq_simple_dimmed_color);

		SeekBarArcUtil.setupProgressTracking(mSeekBarArc, color, color1, new SeekBarArcUtil.ProgressTracker() {
			@Override
			public void onUserProgressChange(SeekBarArc seekBar, int progress) {
				SimpleMusicEqualizerFragment.this.onUserProgressChange(seekBar, progress);
			}
		});

		// equalizer was set in onCreate, which runs before the view is created, so it is non-null
		// here.
		equalizer.getAudioProfile(new AudioProfileListener.BaseAudioProfileListener() {

			@Override
			public void onSimpleAudioProfileReceived(float value) {
				// Maps the profile's 0..1 value onto the arc, e.g. 0.4 with a max of 100 gives
				// progress 40; onUserProgressChange does the reverse.
				mSeekBarArc.setProgress(mSeekBarArc.getMax() * value);
				receivedAudioProfile = true;
				// Only a fresh creation animates; after a restore the slider is enabled directly.
				if(savedInstanceState == null) {
					showArcIntroAnimation();
				} else {
					onIntroAnimationComplete(Equalizer.State.BASIC);
				}

				advancedEqBackground.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAdvancedAudioProfileReceived(float[] values, long[] timesInMillis) {
				receivedAudioProfile = true;
				mSeekBarArc.setArcColor(colorArcDimmed);
				advancedEqBackground.setVisibility(View.VISIBLE);
				advancedEqBackground.setAlpha(0f);
				advancedEqBackground.animate().alpha(1.0f).start();

				// mListener is null when the host doesn't implement Listener or after detach.
				if(mListener != null) {
					mListener.setUnchangeableDescription(R.string.equalizer_simple_advanced_equalizer_chosen);
				}
				onIntroAnimationComplete(Equalizer.State.ADVANCED);
			}

		});
	}

	private void showUseBasicEqualizerDialog(View v, MotionEvent event) {
		// made a copy because otherwise the event will be recycled before use
		final MotionEvent eventCopy = MotionEvent.obtain(event);

		// Yes switches to basic mode using the original touch; No only recycles the copy.
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Switch to single event for basic eq and use the touch event to move the cursor.
				mSeekBarArc.setEnabled(true);
				// The copy is replayed as a down then an up at the same coordinates, acting as a
				// tap on the arc where the user touched.
				eventCopy.setAction(MotionEvent.ACTION_DOWN);
				mSeekBarArc.onTouchEvent(eventCopy);
				eventCopy.setAction(MotionEvent.ACTION_UP);
				mSeekBarArc.onTouchEvent(eventCopy);
				eventCopy.recycle();
				if(mListener != null) {
					mListener.clearUnchangeableDescription();
				}
				advancedEqBackground.setVisibility(View.INVISIBLE);
			}
		});

		builder.setMessage(R.string.equalizer_simple_discard_advanced_change_dialog);
		builder.setTitle(R.string.equalizer_simple_discard_advanced_change_dialog_header);
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				eventCopy.recycle();
			}
		});
		builder.create().show();
	}

	private void onIntroAnimationComplete(Equalizer.State state) {
		// The slider accepts input only in basic mode; in advanced mode it stays disabled until
		// the dialog's Yes enables it.
		mSeekBarArc.setEnabled(state == Equalizer.State.BASIC);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		equalizer = EqualizerImpl.INSTANCE;
	}

	private void onUserProgressChange(SeekBarArc mSeekBarArc, int progress) {
		// Casting before dividing keeps partial values, e.g. 25 of 100 gives 0.25 instead of 0.
		float percent = ((float) progress / (float) mSeekBarArc.getMax());
		equalizer.setAudioProfile(percent);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Without the interface only an error is logged and mListener stays null, which is why
		// each use checks it.
		if(context instanceof Listener){
			mListener = (Listener) context;
		}
		else {
			Logg.e(TAG, "Fragment have to be inside a activity that implements Listener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	private Listener mListener;

	public interface Listener {
		void clearUnchangeableDescription();

		void setUnchangeableDescription(int descriptionResId);
	}

	private void showArcIntroAnimation() {
		// The arc jumps to half its max and animates back to the stored progress.
		int basicEqProgressToUseOnStart = mSeekBarArc.getMax() / 2;

		final int originalProgress = mSeekBarArc.getProgress();
		mSeekBarArc.setProgress(basicEqProgressToUseOnStart);
		mSeekBarArc.setEnabled(true);

		AnimatorSet introAnimatorSet = new AnimatorSet();

		List<Animator> mAnimators = new ArrayList<>();

		// track animation
		ObjectAnimator mvTestAnimator = SeekBarArcUtil.createArcAnimator(mSeekBarArc, basicEqProgressToUseOnStart, originalProgress);
		mvTestAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		float differenceBetweenRatios =
				Math.abs(
						SeekBarArcUtil.fraction(basicEqProgressToUseOnStart, mSeekBarArc) -
								(float) originalProgress / mSeekBarArc.getMax()
				);

		// Duration grows with the distance: a ratio gap of 0.3 gives 200 + 450 = 650 ms, after a
		// 200 ms delay.
		mvTestAnimator.setDuration(200 + (long) (differenceBetweenRatios * 1500f));
		mvTestAnimator.setStartDelay(200);
		mAnimators.add(mvTestAnimator);

		//handle animation
		final Drawable thumb = mSeekBarArc.getThumbDrawable();
		PropertyValuesHolder pvh = PropertyValuesHolder.ofInt("alpha",0,0xff);
		ObjectAnimator fadeInAnim = ObjectAnimator.ofPropertyValuesHolder(thumb, pvh);
		// The thumb starts transparent so it isn't seen at full opacity before the fade begins.
		thumb.setAlpha(0);
		fadeInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Redraws the arc each frame so the thumb's changing alpha is shown.
				mSeekBarArc.postInvalidate();
			}
		});
		fadeInAnim.setDuration(300);
		fadeInAnim.setStartDelay(0);
		mAnimators.add(0, fadeInAnim);

		introAnimatorSet.playTogether(mAnimators);
		// Enables the slider once both animations end, the same end state as the restored path.
		introAnimatorSet.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(Animator animation) {
				onIntroAnimationComplete(Equalizer.State.BASIC);
			}

		});
		introAnimatorSet.start();
	}
}
