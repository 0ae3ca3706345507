/*
 * Defines the Freeway speakerphone model as a final BritetixSpeakerphone subclass. Its constructor
 * passes the caller's pid and two feature flags through unchanged and fixes the rest: display
 * name, name string, tile drawables, manual link, the name strings "FREEWAY" and "FREEWA", and its
 * pairing key.
 */
package com.britetix.assist.devices.speakerphones;

import com.britetix.assist.devices.BritetixSpeakerphone;
import com.lanvobex.jabraassist.R;

public final class FreewaySpeakerphone extends BritetixSpeakerphone {

    /**
     * No battery level or firmware update support. The image and icon are the generic speakerphone
     * tiles.
     */
    public FreewaySpeakerphone(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        // The arguments go to the base constructor in a fixed positional order, so a new model
        // must keep the same order of name, string resource, connected tile, type tile, manual
        // URL, name strings and pairing key.
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Freeway",
                R.string.headset_freeway,
                R.drawable.tile_device_connected_speakerphone,
                R.drawable.tile_device_type_speakerphone,
                R.string.util_manual_freeway_url,
                new String[]{"FREEWAY", "FREEWA"},
                "pairing_sp_freeway"
        );
    }
}
