/*
 * Groups nested interfaces that mark which detail screens a device offers. Only the tips interface
 * declares a method, which returns the fragment showing the device's tips.
 */
package com.britetix.assist.devices.capabilities;

import com.britetix.assist.ui.guide.tips.DeviceTipFragment;

public interface DeviceDetailsCapability {
    public interface DeviceTipsCapability {
        DeviceTipFragment deviceTipFragment();
    }

    public interface DeviceSettingsCapability {
    }

    public interface VibraSettingsCapability {
    }

    public interface AboutDeviceCapability {
    }

    public interface QuickStartGuideCapability {
    }
}
