/*
 * Describes one headset model: the constructor hands the base class a fixed display name, resource
 * IDs, two name strings and a pairing key, and the overrides answer capability queries with
 * constants or new fragments. Runtimes and battery colour bounds are static, so every instance
 * returns the same values and the same Maybe objects. Each call to pairingStep1Fragment or
 * deviceTipFragment builds a new fragment, so callers never share one.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.BatteryDetailsCapability;
import com.britetix.assist.devices.capabilities.DeviceDetailsCapability;
import com.britetix.assist.devices.capabilities.EarbudsJoinedStateCapability;
import com.britetix.assist.devices.capabilities.StereoCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1HaloSmartFragment;
import com.britetix.assist.ui.guide.tips.DeviceTipFragment;
import com.britetix.assist.ui.guide.tips.HaloSmartDeviceTipsFragment;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

public final class HaloSmartHeadset extends BritetixHeadsetWithBatteryLevelCapability implements DeviceDetailsCapability.DeviceTipsCapability, BatteryDetailsCapability, StereoCapability, DeviceDetailsCapability.VibraSettingsCapability, EarbudsJoinedStateCapability {

    /**
     * 17 * 60 = 1020 minutes, held in one Maybe that every caller receives.
     */
    private static final Maybe<Integer> nominalTalkTimeMinutes = new Maybe<>(17 * 60);
    private static final Maybe<Integer> nominalMusicTimeMinutes = new Maybe<>(15 * 60);
    /**
     * 22 days in minutes: 22 * 24 * 60 = 31680.
     */
    private static final Maybe<Integer> nominalStandbyTimeMinutes = new Maybe<>(22 * 24 * 60);

    public HaloSmartHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Halo Smart", R.string.headset_audrey, R.drawable.panel_connect_halo_smart, R.drawable.ic_device_halo_smart, R.string.manual_audrey_url, new String[]{"HALO SMART", "AUDREY"}, "pairing_hs_audrey");
    }

    @Override
    public PairingStep1Fragment pairingStep1Fragment() {
        return new PairingStep1HaloSmartFragment();
    }

    @Override
    public Maybe<Integer> nominalTalkTimeMinutes() {
        return nominalTalkTimeMinutes;
    }

    @Override
    public Maybe<Integer> nominalMusicTimeMinutes() {
        return nominalMusicTimeMinutes;
    }

    @Override
    public Maybe<Integer> nominalStandbyTimeMinutes() {
        return nominalStandbyTimeMinutes;
    }

    @Override
    public DeviceTipFragment deviceTipFragment() {
        return new HaloSmartDeviceTipsFragment();
    }

    @Override
    public boolean isNeckBand() {
        // Constant for this model, independent of any instance state.
        return true;
    }
    /**
     * The red and warn bounds are both 5, while green starts at 20, so levels from 6 to 19 meet
     * neither the red nor the green bound.
     */
    private static final int redWhenThisPercentageOrBelow = 5;
    @Override
    public int redWhenThisPercentageOrBelow() {
        return redWhenThisPercentageOrBelow;
    }
    private static final int warnWhenBelowThisPerentage = 5;

    @Override
    public int warnWhenBelowThisPerentage() {
        return warnWhenBelowThisPerentage;
    }
    private static final int greenWhenThisPerentageOrAbove = 20;
    @Override
    public int greenWhenThisPerentageOrAbove() {
        return greenWhenThisPerentageOrAbove;
    }
}
