/*
 * Search step of the wizard. Once its view exists it schedules a single check on a Handler bound
 * to the thread that creates the view, and sends the outcome to the host through mCallback.
 * Pending callbacks are removed when the view is destroyed, so the check cannot fire after the
 * step is gone.
 */
package com.britetix.assist.screen.device.firmwareupdate;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britetix.assist.firmware.BritetixFirmware;
import com.lanvobex.jabraassist.R;

/**
 * Waits a fixed delay, then decides from the versions BritetixFirmware already holds.
 */
public class SearchFirmwareFragment extends FirmwareFragment {

    /**
     * Milliseconds, as postDelayed expects, so the check runs three seconds after the view is
     * created.
     */
    private static final long DELAY_INTERVAL = 3000;

    private Handler mHandler;

    public static SearchFirmwareFragment getInstance(int selectedDeviceId) {
        Bundle args = new Bundle();
        args.putInt("device_id", selectedDeviceId);

        SearchFirmwareFragment fragment = new SearchFirmwareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firmware_update_fragment_search_firmware, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.firmware_update_download_image);
        imageView.setImageResource(imageResource);

        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String oldVersion = BritetixFirmware.getInstance().getOldVersion();
                String newVersion = BritetixFirmware.getInstance().getNewVersion();
                // Both versions must be known. Equal strings mean up to date, and different ones,
                // such as "1.2" against "1.3", mean an update exists. If either is missing, a new
                // update check is started and the step reports failure with its own code.
                if (!TextUtils.isEmpty(newVersion) && !TextUtils.isEmpty(oldVersion)) {
                    if (oldVersion.equals(newVersion)) {
                        mCallback.onUpToDate();
                    } else {
                        mCallback.onNext();
                    }
                } else {
                    BritetixFirmware.getInstance().checkForUpdate();
                    mCallback.onFailed(200011);
                }
            }
        }, DELAY_INTERVAL);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        if (mHandler != null) {
            // Passing null removes every pending runnable and message on this handler, which here
            // is the single delayed check.
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }
}
