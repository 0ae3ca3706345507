/*
 * Runs the flashing step. On entry it sends the execute-OTA message, and it starts a 120,000 ms
 * timeout only for devices that reconnect after an update. It then watches 601 messages. A
 * reconnecting device finishes the step once it shows as connected. Any other device finishes when
 * it shows as not connected, and it is marked as the last state.
 */
package com.britetix.assist.update.flash;

import android.os.Message;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.devices.BritetixDevices;
import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.lanvobex.jabraassist.utils.Preferences;

public class FlashState implements FirmwareUpgradeState {
    private FirmwareUpdateSpecifics fwuSpecifics;
    private FirmwareUpgrade firmwareUpgrade;
    int timeoutMillis = 120 * 1000;

    public FlashState(FirmwareUpgrade firmwareUpgrade) {
        this.firmwareUpgrade = firmwareUpgrade;
        this.fwuSpecifics = currentDeviceFwuSpecifics();
    }

    @Override
    public void execute() {
        if (fwuSpecifics.deviceReconnectsAfterFwu()) {
            firmwareUpgrade.startTimeoutTimer(this, timeoutMillis, "Timeout during flashing of device");
        }
        firmwareUpgrade.sendExecuteOtaUpdateMessage();
    }

    @Override
    public void messageFromBritetixService(Message msg) {
        if (msg.what == 601) {
            Headset headset = (Headset) msg.getData().getSerializable("com.cylarex.jabraservice.headset");
            if (fwuSpecifics.deviceReconnectsAfterFwu()) {
                if (headset.connected == Headset.ConnectStatus.CONNECTED) {
                    firmwareUpgrade.stopTimeoutTimer();
                    firmwareUpgrade.stateFinished();
                }
            } else {
                if (headset.connected == Headset.ConnectStatus.NOTCONNECTED) {
                    // lastStateReached must run before stateFinished, so that stateFinished
                    // reports success instead of moving on to the verify step.
                    firmwareUpgrade.lastStateReached();
                    firmwareUpgrade.stateFinished();
                }
            }
        }
    }

    /**
     * @return Specifics about firmware updates on the currently connected device.
     */
    private FirmwareUpdateSpecifics currentDeviceFwuSpecifics() {
        // The device specifics are read once, at construction, from the stored device id. With
        // nothing stored, the id string is "-1".
        String deviceNumericType = Integer.toString(Preferences.getInt("connected_device_id", -1));
        return BritetixDevices.tryObtainFromNumericId(deviceNumericType).device().firmwareUpdateSpecifics();
    }
}
