/*
 * Abstract base for headset definitions; BritetixDevices.isHeadset() identifies a headset entry by
 * an instanceof test against this class, so an entry counts as a headset only if its definition
 * extends it. It adds no fields or methods of its own beyond the constructor.
 */
package com.britetix.assist.devices;

import com.britetix.assist.devices.capabilities.MessageReadoutCapability;

/**
 * Britetix headset definition.
 */
public abstract class BritetixHeadset extends BritetixDevice implements MessageReadoutCapability {

    /**
     * Implementing MessageReadoutCapability here makes ttsSupported() true for every headset
     * subclass. All arguments pass through to BritetixDevice unchanged.
     */
    public BritetixHeadset(
            final int productId,
            final boolean isRomDevice,
            final boolean enabled,
            final String productName,
            final int deviceNameId,
            final int imageResource,
            final int deviceIconResourceId,
            final int deviceManualUrl,
            final String[] bluetoothNames,
            final String pairingExtra
    ) {
        super(
                productId,
                isRomDevice,
                enabled,
                productName,
                deviceNameId,
                imageResource,
                deviceIconResourceId,
                deviceManualUrl,
                bluetoothNames,
                pairingExtra
        );
    }
}
