/*
 * Firmware update screen settings for Eclipse, created by EclipseHeadset. The device reconnects
 * after the update and a finishing download bar is shown. flashingNotification is not overridden,
 * so it stays the inherited empty Maybe. Being package-private, the class is reachable only from
 * this package.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

class FirmwareUpdateSpecificsEclipse extends FirmwareUpdateSpecifics {
    @Override
    public Maybe<Integer> transferStateTopGuideText() {
        // The same string is the top text for both the transfer and flash stages; only the bottom
        // text differs.
        return new Maybe<>(R.string.Assist_Helena_50);
    }

    @Override
    public Maybe<Integer> transferStateBotGuideText() {
        return new Maybe<>(R.string.Assist_Helena_96);
    }

    @Override
    public Maybe<Integer> flashStateTopGuideText() {
        return new Maybe<>(R.string.Assist_Helena_50);
    }

    @Override
    public Maybe<Integer> flashStateBotGuideText() {
        return new Maybe<>(R.string.Assist_Helena_56);
    }

    /**
     * Empty, so the flash stage has no header; the image below is empty too.
     */
    @Override
    public Maybe<Integer> flashStateHeader() {
        return new Maybe<>();
    }

    @Override
    public Maybe<Integer> flashStateImage() {
        return new Maybe<>();
    }

    @Override
    public boolean deviceReconnectsAfterFwu() {
        return true;
    }

    @Override
    public boolean hasFinishingDownloadBar() {
        return true;
    }
}
