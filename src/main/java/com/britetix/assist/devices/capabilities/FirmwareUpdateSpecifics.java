/*
 * Per-device settings for the firmware update screens: whether the device reconnects afterwards,
 * whether a finishing download bar is shown, an optional notification, and optional text, header
 * and image resource ids for the transfer and flash stages. An empty Maybe means that item is not
 * provided.
 */
package com.britetix.assist.devices.capabilities;

import com.britetix.assist.util.Maybe;

public abstract class FirmwareUpdateSpecifics {
    public abstract boolean deviceReconnectsAfterFwu();
    public abstract boolean hasFinishingDownloadBar();
    /**
     * A non-static inner class, so it can only be created with an enclosing instance, as
     * FirmwareUpdateSpecificsLiza does inside flashingNotification. Liza fills header and text
     * with string resource ids.
     */
    public class Notification {
        public Notification(int header, int text) {
            this.header = header;
            this.text = text;
        }

        public int header;
        public int text;
    }

    // Default value, which can be overridden in inherited classes if required.
    public Maybe<Notification> flashingNotification() {
        return new Maybe<>();
    }

    public abstract Maybe<Integer> transferStateTopGuideText();
    public abstract Maybe<Integer> transferStateBotGuideText();
    public abstract Maybe<Integer> flashStateTopGuideText();
    public abstract Maybe<Integer> flashStateBotGuideText();
    public abstract Maybe<Integer> flashStateHeader();
    public abstract Maybe<Integer> flashStateImage();
}
