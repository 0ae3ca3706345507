/*
 * Defines the Streamer speakerphone model as a final BritetixSpeakerphone subclass. Its
 * constructor forwards the caller's pid and the chat level and firmware update flags unchanged,
 * and supplies the fixed display name, name string, generic speakerphone tiles, manual link, the
 * single name string "STREAMER" and the pairing key.
 */
package com.britetix.assist.devices.speakerphones;

import com.britetix.assist.devices.BritetixSpeakerphone;
import com.lanvobex.jabraassist.R;

public final class StreamerSpeakerphone extends BritetixSpeakerphone {

    /**
     * No battery level or firmware update support. The image and icon are the generic speakerphone
     * tiles.
     */
    public StreamerSpeakerphone(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Streamer",
                R.string.headset_streamer,
                R.drawable.tile_device_connected_speakerphone,
                R.drawable.tile_device_type_speakerphone,
                R.string.util_manual_streamer_url,
                new String[]{"STREAMER"},
                "pairing_hs_streamer"
        );
    }
}
