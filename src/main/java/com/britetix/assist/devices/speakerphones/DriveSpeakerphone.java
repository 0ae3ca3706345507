package com.britetix.assist.devices.speakerphones;

import com.britetix.assist.devices.BritetixSpeakerphone;
import com.lanvobex.jabraassist.R;

public final class DriveSpeakerphone extends BritetixSpeakerphone {

    /**
     * No battery level or firmware update support. The image and icon are the generic speakerphone
     * tiles.
     */
    public DriveSpeakerphone(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Drive",
                R.string.headset_drive,
                R.drawable.tile_device_connected_speakerphone,
                R.drawable.tile_device_type_speakerphone,
                R.string.util_manual_drive_url,
                new String[]{"DRIVE"},
                "pairing_sp_drive"
        );
    }
}
