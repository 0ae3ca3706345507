/*
 * Wizard step that asks the device for its firmware info, waits a fixed three seconds, then tells
 * the host whether an update exists. triggerSearch sends the request to the firmware module as it
 * builds the fragment. The fragment's observer is registered from onResume to onStop and stores
 * each update value the module pushes. When the delay ends, the stored value decides the outcome:
 * no value or no update calls onUpToDate, while an update calls onNext, which the activity turns
 * into the update dialog.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate;
import com.lanvobex.jabraassist.service.modules.firmware.FirmwareModule;

/**
 * Search for firmware updates for a specific device type.
 */
public class SearchFirmwareFragment extends FirmwareFragment {

    /**
     * The wait in milliseconds before the stored result is checked.
     */
    private static final long DELAY_INTERVAL = 3000;
    private static final String TAG = "SearchFirmwareFragment";
    private TypedObserver<AvailableFirmwareUpdate> firmwareUpdateObserver;
    /**
     * Empty until the first observer update. If it is still empty at the timeout, the device is
     * treated as up to date.
     */
    private Maybe<AvailableFirmwareUpdate> firmwareUpdate = new Maybe<>();
    private Handler delayTimer;

    public static SearchFirmwareFragment triggerSearch(BritetixDevices britetixDevices) {
        Logg.d(TAG, "triggerSearch");
        // The request is sent at construction and not on resume, so recreating the view does not
        // send it again.
        FirmwareModule.instance().requestFirmwareInfoFromDevice();
        Bundle args = new Bundle();
        args.putInt("device_id", britetixDevices.numericId());
        SearchFirmwareFragment fragment = new SearchFirmwareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firmwareUpdateObserver = createFirmwareUpdateObserver();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.firmware_update_fragment_search_firmware, container, false);
        ImageView deviceImage = (ImageView) view.findViewById(R.id.firmware_update_download_image);
        deviceImage.setImageResource(imageResource);
        // The timer restarts on every view creation, so a recreated view waits the full three
        // seconds again.
        delayQuestion(view);
        return view;
    }

    private void delayQuestion(final View currentView) {
        // Cancels any earlier pending check, so only one check is pending at a time.
        if (delayTimer != null) {
            delayTimer.removeCallbacksAndMessages(null);
        }
        // Created on the thread running onCreateView, the main thread, so the check runs there
        // too.
        delayTimer = new Handler();
        delayTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // For example, a value with hasUpdate() true calls onNext, a value with false
                // calls onUpToDate, and an empty Maybe also calls onUpToDate.
                if (firmwareUpdate.hasValue()) {
                    AvailableFirmwareUpdate availableFirmwareUpdate = firmwareUpdate.value();
                    if (!availableFirmwareUpdate.hasUpdate()) {
                        Logg.d(TAG, "Device firmware is up to date");
                        // mCallback was bound in the base class's onAttach.
                        mCallback.onUpToDate();
                    } else {
                        Logg.d(TAG, "Device firmware is not up to date");
                        mCallback.onNext();
                    }
                } else {
                    Logg.d(TAG, "Device firmware is up to date");
                    mCallback.onUpToDate();
                }
            }
        }, DELAY_INTERVAL);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on resume and removed only in onStop, so updates that arrive between pause
        // and stop are still recorded.
        FirmwareModule.instance().registerFirmwareUpdateObserver(firmwareUpdateObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        FirmwareModule.instance().unregisterFirmwareUpdateObserver(firmwareUpdateObserver);
    }

    @Override
    public void onDestroyView() {
        // Removed before super, so a pending check cannot fire after the view is gone and call
        // into the activity.
        if (delayTimer != null) {
            delayTimer.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    private TypedObserver<AvailableFirmwareUpdate> createFirmwareUpdateObserver() {
        return new TypedObserver<AvailableFirmwareUpdate>() {
            @Override
            public void update(final Maybe<AvailableFirmwareUpdate> value) {
                firmwareUpdate = value;
            }
        };
    }

}
