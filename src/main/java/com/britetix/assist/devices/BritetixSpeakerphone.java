/*
 * Base for speakerphone models that forwards all ten constructor arguments unchanged to
 * BritetixDevice. Subclasses therefore supply a product name, resource ids, product families and a
 * pairing extra in the same order that headset models use.
 */
package com.britetix.assist.devices;

import com.britetix.assist.devices.capabilities.MessageReadoutCapability;

/**
 * Speakerphones extend BritetixDevice directly, not BritetixHeadset. Every subclass is marked as
 * supporting message readout.
 */
public abstract class BritetixSpeakerphone extends BritetixDevice implements MessageReadoutCapability {
    public BritetixSpeakerphone(int pid, boolean hasChatLevelSupport, boolean hasFunctionalFwu, String productName, int deviceNameResourceId, int deviceImageResourceId, int deviceIconResourceId, int deviceManualResourceId, String[] deviceProductFamilies, String pairingExtra) {
        super(pid, hasChatLevelSupport, hasFunctionalFwu, productName, deviceNameResourceId, deviceImageResourceId, deviceIconResourceId, deviceManualResourceId, deviceProductFamilies, pairingExtra);
    }
}
