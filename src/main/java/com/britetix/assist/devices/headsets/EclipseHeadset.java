/*
 * Eclipse headset model with default battery thresholds. It marks over-the-air firmware updates,
 * NFC pairing and the settings, about and quick start detail screens by implementing those
 * interfaces. It supplies its own firmware info id, its own first pairing step screen, and
 * Eclipse-specific firmware update screen settings.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.BritetixHeadsetWithBatteryLevelCapability;
import com.britetix.assist.devices.capabilities.DeviceDetailsCapability;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.devices.capabilities.NfcPairingCapability;
import com.britetix.assist.devices.capabilities.OtaFirmwareUpdateCapability;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1EclipseFragment;
import com.britetix.assist.ui.guide.pairing.steps.PairingStep1Fragment;
import com.lanvobex.jabraassist.R;

@SuppressWarnings("unused")
public final class EclipseHeadset extends BritetixHeadsetWithBatteryLevelCapability implements
        OtaFirmwareUpdateCapability, NfcPairingCapability, DeviceDetailsCapability.DeviceSettingsCapability,
        DeviceDetailsCapability.AboutDeviceCapability, DeviceDetailsCapability.QuickStartGuideCapability {
    public EclipseHeadset(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu) {
        super(
                pid,
                hasChatLevelSupport,
                hasFunctionalFwu,
                "Britetix Eclipse",
                R.string.headset_helena,
                R.drawable.panel_connect_eclipse,
                R.drawable.ic_device_eclipse,
                R.string.manual_eclipse_url,
                new String[]{"ECLIPSE", "HELENA"},
                "pairing_hs_helena"
        );
    }

    /**
     * Returned as a fixed String, so its leading zero is preserved.
     */
    @Override public String firmwareInfoId() {
        return "0956";
    }

    /**
     * Creates a new fragment on every call, so callers never share an instance.
     */
    @Override public PairingStep1Fragment pairingStep1Fragment() {
        return new PairingStep1EclipseFragment();
    }

    /**
     * A new FirmwareUpdateSpecificsEclipse on every call; it reports that the device reconnects
     * after the update and that a finishing download bar is shown.
     */
    @Override public FirmwareUpdateSpecifics firmwareUpdateSpecifics() {
        return new FirmwareUpdateSpecificsEclipse();
    }
}
