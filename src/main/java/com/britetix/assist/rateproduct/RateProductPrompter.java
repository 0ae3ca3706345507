package com.britetix.assist.rateproduct;

import com.britetix.assist.devices.HeadsetIdentity;

/**
 * Describes a class in charge of showing a system tray notification prompting the user to rate his product.
 */
public interface RateProductPrompter {

    /**
     * Shows a prompt where the user can choose to rate his product.
     * @param numericPid the numeric product id of the headset
     * @param headsetIdentity the identity of the headset to rate
     */
    void showRateProductPrompt(int numericPid, HeadsetIdentity headsetIdentity);
}
