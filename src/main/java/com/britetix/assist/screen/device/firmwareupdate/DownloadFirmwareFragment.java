/*
 * Wizard step that fetches the firmware image. It subscribes to BritetixFirmware and asks it to
 * download, passing a language id from the arguments when one was given. The first change
 * notification ends the subscription. Then, on the UI thread, it checks whether a file path is
 * known and either advances the host or reports failure through mCallback.
 */
package com.britetix.assist.screen.device.firmwareupdate;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britetix.assist.firmware.BritetixFirmware;
import com.lanvobex.jabraassist.R;

/**
 * Starts the firmware download as soon as its view is created, then moves on or fails once
 * BritetixFirmware reports a change.
 */
public class DownloadFirmwareFragment extends FirmwareFragment implements BritetixFirmware.OnChangeListener {

    /**
     * The language id is stored only when non-empty, so null or "" leaves the key absent and
     * onCreateView reads null for it.
     */
    public static DownloadFirmwareFragment getInstance(int selectedDeviceId, String languageId) {
        Bundle args = new Bundle();
        args.putInt("device_id", selectedDeviceId);
        if (!TextUtils.isEmpty(languageId)) {
            args.putString(FirmwareUpdateActivity.EXTRAS_LANGUAGE_ID, languageId);
        }

        DownloadFirmwareFragment fragment = new DownloadFirmwareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.firmware_update_fragment_download_upgrade, container, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.firmware_update_download_image);
        imageView.setImageResource(imageResource);

        // Registering before the download request means a change notified once the download starts
        // is not missed.
        BritetixFirmware.getInstance().registerListener(this);
        BritetixFirmware.getInstance().downloadFirmware(getArguments().getString(FirmwareUpdateActivity.EXTRAS_LANGUAGE_ID, null));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // The listener may already have been removed by onBritetixFirmwareChange, so this can be a
        // second unregister for the same listener.
        BritetixFirmware.getInstance().unregisterListener(this);
        super.onDestroyView();
    }

    @Override
    public void onBritetixFirmwareChange() {
        // Only the first change is acted on: the listener drops itself before anything else, so
        // later notifications cannot advance the wizard again.
        BritetixFirmware.getInstance().unregisterListener(this);

        Activity activity = getActivity();
        // A detached fragment has no activity to post to, so the notification is dropped; the
        // listener is already removed at this point.
        if (activity == null) {
            return;
        }
        // Should be run from the main thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String filepath = BritetixFirmware.getInstance().getFilepath();
                // A non-null, non-empty path counts as a finished download; anything else ends the
                // wizard with this step's error code.
                if(filepath != null && !filepath.isEmpty()) {
                    mCallback.onNext();
                } else {
                    mCallback.onFailed(200012);
                }
            }
        });
    }

}
