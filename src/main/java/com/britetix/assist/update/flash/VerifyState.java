/*
 * Verification step of a firmware upgrade. It asks the headset service for three values, collects
 * the replies that arrive as messages, and decides success or failure once all three are present.
 * execute must run first, because it starts the timeout and sends the requests.
 * messageFromBritetixService then fills the fields in whatever order replies come, and each reply
 * calls finishWhenAllVariablesArrived, which hands the verdict to the owning FirmwareUpgrade.
 */
package com.britetix.assist.update.flash;

import android.os.Bundle;
import android.os.Message;

import com.cylarex.jabraservice.Headset;
import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.firmware.BritetixFirmware;

public class VerifyState implements FirmwareUpgradeState
{
    int timeoutMillis = 30000; // 30 sec

    // Data
    private String firmwareVersionAfterFlash = "";
    /**
     * Like the version field above, these start empty, and empty means not yet received; a reply
     * that itself carries an empty string never counts, so the state keeps waiting until the timer
     * runs out.
     */
    private String firmwareLanguageAfterFlash = "";
    private String otaSoftwareVersionAfterFlash = "";

    private FirmwareUpgrade firmwareUpgrade;

    public VerifyState(FirmwareUpgrade firmwareUpgrade)
    {
        this.firmwareUpgrade = firmwareUpgrade;
    }


    //---------------------------------------------------------------------------------------------
    @Override
    public void execute()
    {
        // Start timeout timer
        firmwareUpgrade.startTimeoutTimer(this, timeoutMillis, "Timeout during verification.");

        // Get Firmware version, language and OTA Software version in parallel
        firmwareUpgrade.sendServiceMessage(100);
        firmwareUpgrade.sendServiceMessage(116);
        firmwareUpgrade.sendServiceMessage(140);
    }


    //---------------------------------------------------------------------------------------------
    @Override
    public void messageFromBritetixService(Message message)
    {
        Bundle bundle = message.getData();
        // The reply's values travel in a serialized Headset stored under this key; each case below
        // reads one field from it.
        Headset headset = (Headset) bundle.getSerializable("com.cylarex.jabraservice.headset");

        // Replies may come in any order, and message codes other than these three are ignored.
        switch (message.what)
        {
        case 101:
            firmwareVersionAfterFlash = headset.version;
            Logg.d("Assist", "... FirmwareVersion after flash '" + firmwareVersionAfterFlash + "'");
            finishWhenAllVariablesArrived();
            break;
        case 117:
            firmwareLanguageAfterFlash = headset.availableLanguagesStr;
            Logg.d("Assist", "... FirmwareLanguage before flash '" + firmwareLanguageAfterFlash + "'");
            finishWhenAllVariablesArrived();
            break;
        case 141:
            otaSoftwareVersionAfterFlash = headset.otaUpdateSoftwareVersion;
            Logg.d("Assist", "... OTA SoftwareVersion after flash '" + otaSoftwareVersionAfterFlash + "'");
            finishWhenAllVariablesArrived();
            break;
        }
    }

    /**
     * Runs after every reply and returns early until all three fields are set; it then stops the
     * timer before judging. A repeated reply after that point runs the verdict again.
     */
    private void finishWhenAllVariablesArrived()
    {
        // Wait until all variables are non zero-length
        if (firmwareVersionAfterFlash.isEmpty() ||
            firmwareLanguageAfterFlash.isEmpty() ||
            otaSoftwareVersionAfterFlash.isEmpty())
            return;

        // Success variables
        firmwareUpgrade.stopTimeoutTimer();

        // Passes only when the OTA software version reads all zeros, in either its four-part or
        // five-part form.
        boolean enoughOtaUpgrade    =    otaSoftwareVersionAfterFlash.equals("0-0-0-0") ||
                                         otaSoftwareVersionAfterFlash.equals("0-0-0-0-0");
        // Same firmware only if both version and language match the values held by
        // firmwareUpgrade; an unchanged version '1.2' with language changed from 'en' to 'de'
        // gives false, so the upgrade can still pass.
        boolean isSameFirmware   =       firmwareVersionAfterFlash.equals(firmwareUpgrade.firmwareVersion) &&
                                         firmwareLanguageAfterFlash.equals(firmwareUpgrade.firmwareLanguage);

        if (enoughOtaUpgrade && !isSameFirmware)
            firmwareUpgrade.stateFinished();
        else
        {
            String errorText = "Verification failed.";

            // Both reasons can be appended, so the text may end with two parenthesized notes.
            if (!enoughOtaUpgrade)
                errorText += " (OTA Software Version is not 'zero'.)";
            if (isSameFirmware)
                errorText += " (Upgraded firmware is same.)";

            firmwareUpgrade.stateFailed(this, BritetixFirmware.FIRMWARE_ERROR_VERIFICATION_FAILED, errorText);
        }
    }
}
