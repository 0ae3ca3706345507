/*
 * Describes the Talk 55 model: fixed display data and one name string go to the base class. It
 * declares NFC pairing, over-the-air firmware update and device details capabilities for settings,
 * about and quick start guide. Firmware specifics and the first pairing step are built new on each
 * call, and firmwareInfoId returns a constant string.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.DeviceDetailsCapability;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.devices.capabilities.NfcPairingCapability;
import com.britetix.assist.devices.capabilities.OtaFirmwareUpdateCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Talk55Fragment;
import com.lanvobex.jabraassist.R;

public class Talk55Headset extends BritetixHeadsetWithBatteryLevelCapability implements NfcPairingCapability, OtaFirmwareUpdateCapability,
        DeviceDetailsCapability.DeviceSettingsCapability, DeviceDetailsCapability.AboutDeviceCapability, DeviceDetailsCapability.QuickStartGuideCapability {

    public Talk55Headset(int index, boolean isSimulating, boolean isExpandedMode) {
        // Uses the Eclipse icon, which matches the Eclipse firmware specifics below.
        super(index, isSimulating, isExpandedMode, "Britetix Talk 55", R.string.headset_talk_55, R.drawable.talk_55_main, R.drawable.ic_device_eclipse, R.string.manual_talk_55_url, new String[]{"TALK 55"}, "pairing_hs_talk_55");
    }

    @Override
    public FirmwareUpdateSpecifics firmwareUpdateSpecifics() {
        // Creates a new instance on each call, so callers never share specifics objects.
        return new FirmwareUpdateSpecificsEclipse();
    }

    @Override
    public PairingStep1Fragment pairingStep1Fragment() {
        // Creates a new fragment on each call, so each pairing flow owns its instance.
        return new PairingStep1Talk55Fragment();
    }

    @Override
    public String firmwareInfoId() {
        // Returns a non-null constant, unlike LizaHeadset, which returns null from the same
        // method.
        return "Not used anymore. todo: delete everything where this is used";
    }
}
