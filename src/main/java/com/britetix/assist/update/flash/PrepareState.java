/*
 * Runs the preparation step. On entry it starts a 20,000 ms timeout and sends message 112. A 113
 * reply with status 0 finishes the step when the battery is above 50 percent and fails it
 * otherwise. A 719 message also finishes the step, and other message types are ignored. If no
 * deciding message arrives within 20 seconds, FirmwareUpgrade reports a timeout failure while this
 * state is still current.
 */
package com.britetix.assist.update.flash;

import android.os.Message;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.firmware.BritetixFirmware;

public class PrepareState implements FirmwareUpgradeState {
    private FirmwareUpgrade firmwareUpgrade;
    int timeoutMillis = 20 * 1000;

    public PrepareState(FirmwareUpgrade firmwareUpgrade) {
        this.firmwareUpgrade = firmwareUpgrade;
    }

    @Override
    public void execute() {

        // Request for battery level and then observe messages for its result:
        firmwareUpgrade.startTimeoutTimer(this, timeoutMillis, "Timeout during preparations.");
        firmwareUpgrade.sendServiceMessage(112);
    }

    @Override
    public void messageFromBritetixService(Message msg) {
        final String battStatus = "... Battery status: ";
        // The headset is read from every message before the switch, though only the 113 branch
        // uses it.
        Headset headset = (Headset)(msg.getData().getSerializable("com.cylarex.jabraservice.headset"));

        switch (msg.what) {

            case 113:
                // arg2 0 is the success status for the battery reply; any other value fails with
                // FIRMWARE_ERROR_CONNECTION_FAILED.
                if (msg.arg2 == 0) {
                    Logg.d("Assist", battStatus+"Percent:"+headset.batteryPercent+", charging: "+headset.charging+", critical:"+ headset.batteryCritical);
                    // At least 51 percent is required; exactly 50 fails with FIRMWARE_ERROR_LOW_BATTERY.
                    if (headset.batteryPercent>50) {
                        // Each deciding branch stops the timer first. stateFailed leaves this
                        // state current, so a timer still pending would report a second, timeout
                        // failure.
                        firmwareUpgrade.stopTimeoutTimer();
                        firmwareUpgrade.stateFinished();
                    } else{
                        firmwareUpgrade.stopTimeoutTimer();
                        firmwareUpgrade.stateFailed(this, BritetixFirmware.FIRMWARE_ERROR_LOW_BATTERY, "Battery level too low.");
                    }
                } else {
                    Logg.d("Assist", "ASKING FOR BATTERY STATUS FAILED [arg2 is not ST_SUCCESS but is instead '"+msg.arg2+"']");
                    firmwareUpgrade.stopTimeoutTimer();
                    firmwareUpgrade.stateFailed(this, BritetixFirmware.FIRMWARE_ERROR_CONNECTION_FAILED, "Didn't get connection to device. Try again.");
                }
                break;

            case 719:
                firmwareUpgrade.stopTimeoutTimer();
                firmwareUpgrade.stateFinished();
                break;
        }
    }
}
