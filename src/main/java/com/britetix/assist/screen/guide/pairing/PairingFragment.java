/*
 * Base page for pairing guide steps, shown inside the guide activity's pager. The guide id in the
 * activity's intent picks a device type: Helena pages use an image layout with a drawable
 * animation, while every other type uses a web layout, and onCreateView, getLayout and
 * setUserVisibleHint all branch on this. A page fills its text with the device name, shows retry
 * and cancel when a subclass asks, and on becoming visible pushes its result to the activity and
 * starts its web or image content. Retry ends the activity with LAUNCH_NFC_PAIRING so the device
 * list starts pairing again with NFC requested.
 */
package com.britetix.assist.screen.guide.pairing;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.britetix.assist.screen.guide.GuideFragment;
import com.britetix.assist.screen.guide.GuideFragmentActivity;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.FontSetter;

public abstract class PairingFragment extends GuideFragment {

	public static enum DeviceType {
		CLASSIC,
		STYLE,
		MINI,
		STEALTH,
		STORM,
		CHARLIE,
		HELENA,
		UNKNOWN
	}

	protected enum GuideType {
		WEB,
		IMAGE
	}

	/**
	 * Set only for IMAGE guides in onCreateView; stays null for web guides, which updateImageView
	 * checks.
	 */
	protected ImageView mImageView;

	/**
	 * Filled lazily by getDeviceType and reused afterwards.
	 */
	private DeviceType currentDeviceType;

	private View retryView;
	private View cancelView;

	public PairingFragment() {
		// Runs the setupViews hook from the constructor, so an override runs before the subclass's
		// own field initializers.
		setupViews();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayout(), null, false);
		FontSetter.setRobotoLight(view);

		switch (getGuideType()) {
		case WEB:
			initGuideWebView(view, getHtml());
			initViewSize(view);
			break;
		case IMAGE:
			mImageView = (ImageView) view.findViewById(R.id.guide_view_animation_image);
			break;
		}

		initGuideTexts(view);
		// Controls must be found before updateNavigationArrows, which sets the retry and cancel
		// visibility.
		initGuideControls(view);
		updateNavigationArrows();
		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		mIsVisible = isVisibleToUser;
		if (isVisibleToUser) {
			((GuideFragmentActivity) getActivity()).setResultCode(mResult);
			setSwipeNavigation(isSwipePossible());

			switch (getGuideType()) {
			case WEB:
				updateWebView(mHtml);
				break;
			case IMAGE:
				updateImageView();
				break;
			}

		} else {
			updateWebView(null);
		}
	}

	@Override
	protected int getLayout() {
		int layout = 0;
		switch (getGuideType()) {
		case WEB:
			layout = R.layout.pairing_activity_web;
			break;
		case IMAGE:
			layout = R.layout.pairing_activity_image;
			break;
		}
		return layout;
	}

	@Override
	protected void initGuideControls(View v) {
		super.initGuideControls(v);

		retryView = v.findViewById(R.id.pairing_retry);
		retryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				retryPressed();
			}
		});

		cancelView = v.findViewById(R.id.pairing_cancel);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivity().finish();
			}
		});
	}

	protected void updateImageView() {
		if (mImageView != null) {
			Drawable imageDrawable = getResources().getDrawable(getImageResource());
			mImageView.setImageDrawable(imageDrawable);
			// Only AnimationDrawable frames are started; a static drawable is just shown.
			if(imageDrawable instanceof AnimationDrawable) {
				((AnimationDrawable) imageDrawable).start();
			}
		}
	}

	protected void setupViews() {}

	protected int getNavigationLeftString() {
		return R.string.previous;
	}

	protected int getImageResource() {
		return com.baidu.navisdk.R.drawable.nsdk_drawable_rg_assist_trafficlightcamera;
	}

	/**
	 * Zero means no guide text; initGuideTexts then hides the text view.
	 */
	protected int getGuideText() {
		return 0;
	}

	protected boolean isRetryAndManualVisible() {
		return false;
	}

	protected DeviceType getDeviceType() {
		// An unknown or missing guide id, read as -1, maps to UNKNOWN and so to a web guide.
		if (currentDeviceType == null) {
			switch (getGuideId()) {
			case R.string.headset_classic:
				currentDeviceType = DeviceType.CLASSIC;
				break;
			case R.string.headset_style:
				currentDeviceType = DeviceType.STYLE;
				break;
			case R.string.headset_mini:
				currentDeviceType = DeviceType.MINI;
				break;
			case R.string.headset_stealth:
				currentDeviceType = DeviceType.STEALTH;
				break;
			case R.string.headset_storm:
				currentDeviceType = DeviceType.STORM;
				break;
			case R.string.headset_charlie:
				currentDeviceType = DeviceType.CHARLIE;
				break;
			case R.string.headset_helena:
				currentDeviceType = DeviceType.HELENA;
				break;
			default:
				currentDeviceType = DeviceType.UNKNOWN;
				break;
			}
		}

		return currentDeviceType;
	}

	@Override
	protected void initGuideTexts(View v) {
		int pairingText = getGuideText();

		TextView text = (TextView) v.findViewById(R.id.guide_view_text);
		if (pairingText != 0) {
			// The guide text is a format string whose argument is the device name, the string
			// behind the guide id.
			text.setText(getResources().getString(pairingText, getString(getGuideId())));
		}
		// INVISIBLE rather than GONE keeps the text's space in the layout.
		text.setVisibility(pairingText != 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	protected void updateNavigationArrows() {
		super.updateNavigationArrows();

		boolean isRetryVisible = isRetryAndManualVisible();
		retryView.setVisibility(isRetryVisible ? View.VISIBLE : View.GONE);
		cancelView.setVisibility(isRetryVisible ? View.VISIBLE : View.GONE);
		((TextView)mImageViewLeft).setText(getNavigationLeftString());
	}

	private int getGuideId() {
		return getActivity().getIntent().getExtras().getInt("guide_id", -1);
	}

	private GuideType getGuideType() {
		GuideType type;
		switch (getDeviceType()) {
		case HELENA:
			type = GuideType.IMAGE;
			break;
		default:
			type = GuideType.WEB;
			break;
		}
		return type;
	}

	private void retryPressed() {
		// Reporting failure and LAUNCH_NFC_PAIRING makes PairingDeviceListActivity start
		// PairingActivity again for the same device with NFC requested.
		setResultCode(false);
		getActivity().setResult(PairingDeviceListActivity.LAUNCH_NFC_PAIRING);
		getActivity().finish();
	}
}
