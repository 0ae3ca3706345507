package com.britetix.assist.devices.speakerphones;

import com.britetix.assist.devices.BritetixSpeakerphone;
import com.lanvobex.jabraassist.R;

public final class TourSpeakerphone extends BritetixSpeakerphone {

    /**
     * No battery level or firmware update support. The image and icon are the generic speakerphone
     * tiles.
     */
    public TourSpeakerphone(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Tour",
                R.string.headset_tour,
                R.drawable.tile_device_connected_speakerphone,
                R.drawable.tile_device_type_speakerphone,
                R.string.util_manual_tour_url,
                new String[]{"TOUR"},
                "pairing_sp_tour"
        );
    }
}
