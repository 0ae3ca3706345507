/*
 * Halo Free neck band model that uses the default battery thresholds (green at 40 or more, red at
 * 14 or below, warn below 10). It gives fixed nominal battery times and marks stereo, and supplies
 * its own first pairing step screen. The Maybe constants are static, so every call returns the
 * same shared object.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.BatteryDetailsCapability;
import com.britetix.assist.devices.capabilities.StereoCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1HaloFreeFragment;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

@SuppressWarnings("unused")
public final class HaloFreeHeadset extends BritetixHeadsetWithBatteryLevelCapability implements
        BatteryDetailsCapability, StereoCapability {
    /**
     * 5 * 60 = 300 minutes each for talk and music.
     */
    private final static Maybe<Integer> nominalTalkTimeMinutes = new Maybe<>(5 * 60);
    private final static Maybe<Integer> nominalMusicTimeMinutes = new Maybe<>(5 * 60);
    /**
     * 14 days in minutes: 14 * 24 * 60 = 20160.
     */
    private final static Maybe<Integer> nominalStandbyTimeMinutes = new Maybe<>(14 * 24 * 60);

    public HaloFreeHeadset(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Halo Free",
                R.string.headset_coppola,
                R.drawable.panel_connect_coppola,
                R.drawable.ic_device_coppola,
                R.string.manual_coppola_url,
                new String[]{"COPPOLA", "HALO FREE"},
                "pairing_hs_coppola"
        );
    }

    /**
     * Overrides the BritetixHeadset answer to report a neck band.
     */
    @Override public boolean isNeckBand() {
        return true;
    }

    @Override public Maybe<Integer> nominalTalkTimeMinutes() {
        return nominalTalkTimeMinutes;
    }

    @Override public Maybe<Integer> nominalMusicTimeMinutes() {
        return nominalMusicTimeMinutes;
    }

    @Override public Maybe<Integer> nominalStandbyTimeMinutes() {
        return nominalStandbyTimeMinutes;
    }

    /**
     * Creates a new fragment on every call.
     */
    @Override public PairingStep1Fragment pairingStep1Fragment() {
        return new PairingStep1HaloFreeFragment();
    }
}
