/*
 * Halo Fusion model with a fixed product name, resource ids, two product family names and a
 * pairing extra. Only two BritetixHeadset answers are overridden: the neck band flag and the first
 * pairing step screen.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadset;
import com.britetix.assist.devices.capabilities.StereoCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1HaloFusionFragment;
import com.lanvobex.jabraassist.R;

/**
 * Extends BritetixHeadset directly rather than the battery level base, so it has no battery
 * thresholds. It is still stereo and a neck band.
 */
@SuppressWarnings("unused")
public final class HaloFusionHeadset extends BritetixHeadset implements StereoCapability {
    /**
     * Argument order must match the base constructor; the four int resource ids can be swapped
     * without a compile error.
     */
    public HaloFusionHeadset(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Halo Fusion",
                R.string.headset_hitman,
                R.drawable.panel_connect_halo_fusion,
                R.drawable.ic_device_halo_fusion,
                R.string.manual_hitman_url,
                new String[]{"HITMAN", "HALO FUSION"},
                "pairing_hs_hitman"
        );
    }

    @Override public boolean isNeckBand() {
        return true;
    }

    /**
     * Returns a new Halo Fusion fragment on every call.
     */
    @Override public PairingStep1Fragment pairingStep1Fragment() {
        return new PairingStep1HaloFusionFragment();
    }
}
