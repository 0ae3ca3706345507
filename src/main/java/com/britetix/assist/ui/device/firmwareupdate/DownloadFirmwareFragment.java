/*
 * A wizard step shown while a firmware image downloads to the phone. The static triggerDownload
 * sends the download request through the firmware service as it builds the fragment, so the
 * request goes out when the step is created, not when it is shown. create only builds arguments.
 * Both factories store the device id under "device_id", which the base class onCreate turns into
 * the panel image that onCreateView shows.
 */
package com.britetix.assist.ui.device.firmwareupdate;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.fwu.FirmwareService;
import com.britetix.assist.util.Maybe;
import com.britetix.assist.util.TypedObserver;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmware;
import com.lanvobex.jabraassist.service.modules.firmware.AvailableFirmwareUpdate;

/**
 * The Fragment displaying that the firmware upgrade is being downloaded to the phone.
 */
public class DownloadFirmwareFragment extends FirmwareFragment {

    private static final String TAG = "DownloadFirmwareFragment";
    private TypedObserver<AvailableFirmware> firmwareImageObserver;

    /**
     * Hands the update's current version, available version and language to the service. Only the
     * device id is kept in the fragment arguments, so those values are not restored with the
     * fragment, and each call sends the request again.
     */
    public static DownloadFirmwareFragment triggerDownload(final Context context, final BritetixDevices device, AvailableFirmwareUpdate update) {
        Logg.d(TAG, "triggerDownload");
        FirmwareService.requestFirmwareDownload(context, device, update.currentVersion(), update.availableVersion(), update.language());
        Bundle args = new Bundle();
        args.putInt("device_id", device.numericId());
        DownloadFirmwareFragment downloadFragment = new DownloadFirmwareFragment();
        downloadFragment.setArguments(args);
        return downloadFragment;
    }

    /**
     * The culture code is stored under EXTRAS_LANGUAGE_ID only when it is neither null nor empty.
     * Otherwise the key is absent, and a getString on it returns null.
     */
    public static DownloadFirmwareFragment create(final int deviceID, String cultureCode) {
        Bundle args = new Bundle();
        args.putInt("device_id", deviceID);
        if (!TextUtils.isEmpty(cultureCode)) {
            args.putString(FirmwareUpdateActivity.EXTRAS_LANGUAGE_ID, cultureCode);
        }
        DownloadFirmwareFragment downloadFragment = new DownloadFirmwareFragment();
        downloadFragment.setArguments(args);
        return downloadFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firmwareImageObserver = createFirmwareImageObserver();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.firmware_update_fragment_download_upgrade, container, false);
        ImageView deviceImage = (ImageView) view.findViewById(R.id.firmware_update_download_image);
        // imageResource keeps its default 0 when the device id was not valid, and
        // setImageResource(0) leaves the image empty.
        deviceImage.setImageResource(imageResource);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private TypedObserver<AvailableFirmware> createFirmwareImageObserver() {
        return new TypedObserver<AvailableFirmware>() {
            @Override
            public void update(Maybe<AvailableFirmware> value) {
                value.hasValue();
            }
        };
    }

}
