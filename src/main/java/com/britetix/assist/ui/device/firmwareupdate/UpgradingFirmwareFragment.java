/*
 * Shows the progress of a firmware upgrade and moves the flow on when the upgrade ends. onCreate
 * registers a local broadcast receiver for progress intents and, on first creation only, asks the
 * service to start the OTA update with the culture code from the arguments. A broadcast that
 * carries "result" hands off to the callback (began flashing, next, or failed), while one that
 * carries "progress" switches the screen between the transfer and flash phases using the
 * device-specific settings. While resumed, an observer on FirmwareModule refreshes the device name
 * and image. The screen has no Cancel or Next button.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.britetix.assist.devices.FirmwareLanguage;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.update.flash.FirmwareUpgrade;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.BritetixServiceUtils;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmware;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;

/**
 * A {@link Fragment} that contains the screen that displays progress of the
 * firmware upgrade. This screen informs the user about the firmware
 * file(s) being transferred to the device and then about the upgrade being underway
 */
public class UpgradingFirmwareFragment extends FirmwareFragment {

	private static final String TAG = "UpgradingFirmwareFragment";
	private ProgressBar progressBar;
	private TextView deviceSpecificTopTextView;
	private TextView deviceSpecificBotTextView;
	private TextView headerTextView;
	private ImageView deviceImage;
	private TypedObserver<AvailableFirmware> firmwareObserver;
	/**
	 * Culture code used when no language was requested.
	 */
	private static final int CURRENT_LANGUAGE = 0;


	/**
	 * An empty Maybe leaves "desired_language" out of the bundle, so the update starts with
	 * culture code 0.
	 */
	public static UpgradingFirmwareFragment create(BritetixDevices deviceEnum) {
		return create(deviceEnum.numericId(),  new Maybe<>());
	}

	public static UpgradingFirmwareFragment create(int id, Maybe<FirmwareLanguage> desiredLanguage) {
		Bundle args = createBundle(id, desiredLanguage);
		UpgradingFirmwareFragment fragment = new UpgradingFirmwareFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The language is stored only as its culture code and only when present.
	 */
	private static Bundle createBundle(int id, Maybe<FirmwareLanguage> desiredLanguage) {
		Bundle args = new Bundle();
		args.putInt("device_id", id);
		if (desiredLanguage.hasValue()) {
			args.putInt("desired_language", desiredLanguage.value().cultureCode());
		}
		return args;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered in onCreate and removed in onDestroy, so progress broadcasts are still
		// handled while the fragment is paused.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(progressReceiver,
								new IntentFilter("INTENT_FILTER_BROADCAST_FIRMWARE_UPGRADE_PROGRESS"));
		this.firmwareObserver = createFirmwareObserver();

		// start the firmware update, once: not again when the screen is recreated
		if (savedInstanceState == null) {
			// The culture code is the requested language, or 0 when none was stored.
			BritetixServiceUtils.set("command_start_ota_update", getCultureCodeFromArgs());
		}
	}
	@Override
	public void onResume() {
		// The observer is active only between onResume and onPause.
		FirmwareModule.instance().registerFirmwareObserver(firmwareObserver);
		super.onResume();
	}
	@Override
	public void onPause() {
		FirmwareModule.instance().unregisterFirmwareObserver(firmwareObserver);
		super.onPause();
	}
    @Override
	boolean hasCancelButton() {
		return false;
	}
	@Override
	boolean hasNextButton() {
		return false;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView, Bundle savedInstanceState) {
		// The initial image and header come from the inherited imageResource and deviceName, and
		// updateFirmwareInfo refreshes them later.
		View view = inflater.inflate(R.layout.firmware_update_fragment_upgrading, rootView, false);
		progressBar = (ProgressBar) view.findViewById(R.id.firmware_update_updating_progressbar);
		deviceSpecificTopTextView = (TextView) view.findViewById(R.id.device_specific_top_text_view);
		deviceSpecificBotTextView = (TextView) view.findViewById(R.id.device_specific_bot_text_view);
		headerTextView = (TextView) view.findViewById(R.id.header_text_view);
		deviceImage = (ImageView) view.findViewById(R.id.firmware_update_updating_image);
		deviceImage.setImageResource(imageResource);
		headerTextView.setText(getString(R.string.fw_upgrade_title, deviceName));
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Mirrors the registration done in onCreate.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(progressReceiver);
	}
	
	/**
	 * Created as a field initializer, so it already exists when onCreate registers it.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateUI(intent);
		}
	};

	private void updateUI(Intent intent) {
		// The bar is indeterminate unless a TRANSFERRING code arrives: for example, TRANSFERRING
		// with value 40 sets the progress to 40 and clears this flag, so setIndeterminate(false);
		// FLASHING, any other code or null leaves it true.
		boolean hasProgressValue = true;
		Bundle bundle = intent.getExtras();
		// The presence of "result" marks the final outcome, and that branch never touches the
		// progress bar.
		if (bundle.containsKey("result")) {
			boolean result = bundle.getBoolean("result");
			Logg.v("Assist", "Received firmware upgrade result in UI. Success is '" + result + "'");
			if (result) {
				// Devices that do not reconnect after the update go to onFirmwareBeganFlashing;
				// devices that reconnect go to onNext.
				if (!firmwareUpdateSpecifics.deviceReconnectsAfterFwu()) {
					mCallback.onFirmwareBeganFlashing();
				} else {
					mCallback.onNext();
				}
			} else {
				// "error" is passed on as a string resource id; Bundle.getInt yields 0 when the
				// key is missing.
				int errorStringResource = bundle.getInt("error");
				mCallback.onFailed(errorStringResource);
			}
		} else {
			// A null code skips the switch but still makes the bar indeterminate.
			FirmwareUpgrade.ProgressCode progressCode = (FirmwareUpgrade.ProgressCode) bundle.getSerializable("progress");
			Logg.v("Assist", "Received firmware upgrade progress in UI. '" + progressCode + "'");
			
			if (progressCode != null) {
				switch (progressCode) {
					case TRANSFERRING:
						deviceSpecificTopTextView.setText(firmwareUpdateSpecifics.transferStateTopGuideText().value());
						if (firmwareUpdateSpecifics.transferStateBotGuideText().hasValue()) {
							deviceSpecificBotTextView.setText(firmwareUpdateSpecifics.transferStateBotGuideText().value());
						} else {
							// The bottom text is hidden when the device has no bottom text for the
							// transfer phase.
							deviceSpecificBotTextView.setVisibility(View.INVISIBLE);
						}
						
						progressBar.setProgress(bundle.getInt("value"));
						hasProgressValue = false;
						break;
					case FLASHING:
						// The bar is hidden during flashing unless the device has a finishing
						// download bar, in which case it stays visible and turns indeterminate.
						if (!firmwareUpdateSpecifics.hasFinishingDownloadBar()) {
							progressBar.setVisibility(View.INVISIBLE);
						}

						if (firmwareUpdateSpecifics.flashStateBotGuideText().hasValue()) {
							// Made visible again because the transfer phase may have hidden it.
							deviceSpecificBotTextView.setVisibility(View.VISIBLE);
							deviceSpecificBotTextView.setText(firmwareUpdateSpecifics.flashStateBotGuideText().value());
						} else {
							deviceSpecificBotTextView.setVisibility(View.INVISIBLE);
						}

						deviceSpecificTopTextView.setText(firmwareUpdateSpecifics.flashStateTopGuideText().value());
						if (firmwareUpdateSpecifics.flashStateHeader().hasValue()) {
							headerTextView.setText(firmwareUpdateSpecifics.flashStateHeader().value());
						}

						// image animation
						if (firmwareUpdateSpecifics.flashStateImage().hasValue()) {
							// The flash-phase image replaces the device image, and it is animated
							// only when the drawable is an AnimationDrawable.
							Drawable drawable = AppCompatResources.getDrawable(deviceImage.getContext(), firmwareUpdateSpecifics.flashStateImage().value());
							deviceImage.setImageDrawable(drawable);

							if (drawable instanceof AnimationDrawable) {
								AnimationDrawable animation = (AnimationDrawable) drawable;
								animation.start();
							}
						}

						break;
					default:
						break;
				}
			}
			// Applied after every progress broadcast, including codes the switch ignores.
			progressBar.setIndeterminate(hasProgressValue);
		}
	}

    /**
     * Runs only while resumed, after onCreateView has set deviceImage and headerTextView; it also
     * updates the shared deviceName and imageResource.
     */
    private void updateFirmwareInfo(AvailableFirmware firmwareInfo) {
		deviceName = getString(firmwareInfo.device().resDeviceName());
		imageResource = firmwareInfo.device().resDeviceImage();

		deviceImage.setImageResource(imageResource);
		headerTextView.setText(getString(R.string.fw_upgrade_title, deviceName));
	}

    /**
     * An empty Maybe is ignored, so the current name and image stay.
     */
    private TypedObserver<AvailableFirmware> createFirmwareObserver() {
        return new TypedObserver<AvailableFirmware>() {
            @Override
            public void update(Maybe<AvailableFirmware> observable) {
                if (observable.hasValue()) {
					updateFirmwareInfo(observable.value());
                }
            }
        };
    }

    /**
     * Returns the stored "desired_language", or 0 when the key is missing or the fragment has no
     * arguments.
     */
    public int getCultureCodeFromArgs(){
		Bundle args = getArguments();
		if (args != null){
			return args.getInt("desired_language", CURRENT_LANGUAGE);
		} else {
			return CURRENT_LANGUAGE;
		}
	}
}
