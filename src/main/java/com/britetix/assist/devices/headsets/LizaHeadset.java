/*
 * Describes the Liza model: the constructor passes fixed display data and two name strings to the
 * base class, and the overrides answer the firmware queries. firmwareInfoId gives null, enabled
 * gives false, and firmwareUpdateSpecifics builds a new FirmwareUpdateSpecificsLiza on each call.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.CallEqualizerCapability;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.devices.capabilities.MusicEqualizerCapability;
import com.britetix.assist.devices.capabilities.OtaFirmwareUpdateCapability;
import com.lanvobex.jabraassist.R;

public class LizaHeadset extends BritetixHeadsetWithBatteryLevelCapability implements CallEqualizerCapability, MusicEqualizerCapability, OtaFirmwareUpdateCapability {

    public LizaHeadset(int index, boolean isSimulating, boolean isExpandedMode) {
        super(index, isSimulating, isExpandedMode, "Britetix Liza", R.string.headset_liza_grey, R.drawable.panel_connect_liza_grey, R.drawable.ic_device_liza_grey, R.string.manual_eclipse_url, new String[]{"LIZA", "ELITE SPORT"}, "pairing_hs_liza");
    }

    @Override
    public String firmwareInfoId() {
        // Callers must handle null here, because this model supplies no identifier.
        return null;
    }

    @Override
    public boolean enabled() {
        return false;
    }

    @Override
    public FirmwareUpdateSpecifics firmwareUpdateSpecifics() {
        return new FirmwareUpdateSpecificsLiza();
    }

}
