/*
 * Elite 25e neck band model. It replaces all three battery thresholds with lower ones and gives
 * fixed nominal battery times through BatteryDetailsCapability. It also marks stereo, vibra
 * settings and earbuds joined state, and supplies its own first pairing step screen and tips
 * screen. Each static Maybe is built once and the same object is returned on every call.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.BatteryDetailsCapability;
import com.britetix.assist.devices.capabilities.DeviceDetailsCapability;
import com.britetix.assist.devices.capabilities.EarbudsJoinedStateCapability;
import com.britetix.assist.devices.capabilities.StereoCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Elite25EFragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.tips.DeviceTipFragment;
import com.britetix.assist.ui.guide.tips.Elite25EDeviceTipsFragment;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

@SuppressWarnings("unused")
public final class Elite25eHeadset extends BritetixHeadsetWithBatteryLevelCapability implements
        DeviceDetailsCapability.DeviceTipsCapability, BatteryDetailsCapability, StereoCapability,
        DeviceDetailsCapability.VibraSettingsCapability, EarbudsJoinedStateCapability {
    /**
     * 18 * 60 = 1080 minutes of talk time; music below is 15 * 60 = 900.
     */
    private final static Maybe<Integer> nominalTalkTimeMinutes = new Maybe<>(18 * 60);
    private final static Maybe<Integer> nominalMusicTimeMinutes = new Maybe<>(15 * 60);
    /**
     * 22 days in minutes: 22 * 24 * 60 = 31680.
     */
    private final static Maybe<Integer> nominalStandbyTimeMinutes = new Maybe<>(22 * 24 * 60);

    /**
     * Red and warn share the value 5 but compare differently. At 5 percent the level is red (5 or
     * below) but not warned (not below 5); at 4 both apply; at 20 or more it is green.
     */
    private static final int redWhenThisPercentageOrBelow = 5;
    private static final int warnWhenBelowThisPerentage = 5;
    private static final int greenWhenThisPercentageOrAbove = 20;

    public Elite25eHeadset(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Elite 25e",
                R.string.headset_audrey2,
                R.drawable.elite_25e_hero,
                R.drawable.elite_25e_hero,
                R.string.manual_audrey2_url,
                new String[]{"ELITE 25E", "AUDREY2"},
                "pairing_hs_audrey2"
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

    @Override public int warnWhenBelowThisPerentage() {
        return warnWhenBelowThisPerentage;
    }

    @Override public int redWhenThisPercentageOrBelow() {
        return redWhenThisPercentageOrBelow;
    }

    @Override public int greenWhenThisPerentageOrAbove() {
        return greenWhenThisPercentageOrAbove;
    }

    /**
     * Returns a new fragment on every call, as does deviceTipFragment below.
     */
    @Override public PairingStep1Fragment pairingStep1Fragment() {
        return new PairingStep1Elite25EFragment();
    }

    @Override public DeviceTipFragment deviceTipFragment() {
        return new Elite25EDeviceTipsFragment();
    }
}
