/*
 * Firmware update screen settings that show a flashing notification, a flash-stage header and
 * image, and top texts only. They report that the device does not reconnect afterwards and has no
 * finishing download bar.
 */
package com.britetix.assist.devices.headsets;

import com.britetix.assist.devices.capabilities.FirmwareUpdateSpecifics;
import com.britetix.assist.util.Maybe;
import com.lanvobex.jabraassist.R;

public class FirmwareUpdateSpecificsLiza extends FirmwareUpdateSpecifics {

    @Override
    public Maybe<Notification> flashingNotification() {
        // Overrides the inherited empty default. Creating the inner Notification here binds it to
        // this instance; both fields are string resource ids.
        return new Maybe<>(
            new Notification(
                R.string.fwu_start_installation_notification_title,
                R.string.fwu_start_installation_notification_purple
            )
        );
    }

    @Override
    public Maybe<Integer> transferStateTopGuideText() {
        return new Maybe<>( R.string.fwu_uploading_subtext );
    }

    /**
     * Empty, so the transfer stage has no bottom text; the flash stage below has none either.
     */
    @Override
    public Maybe<Integer> transferStateBotGuideText() {
        return new Maybe<>();
    }

    @Override
    public Maybe<Integer> flashStateTopGuideText() {
        return new Maybe<>( R.string.fwu_ready_for_install_subtext_purple );
    }

    @Override
    public Maybe<Integer> flashStateBotGuideText() {
        return new Maybe<>();
    }

    @Override
    public Maybe<Integer> flashStateHeader() {
        return new Maybe<>( R.string.fwu_ready_for_install_header );
    }

    /**
     * The only drawable set among the firmware update settings shown, as
     * FirmwareUpdateSpecificsEclipse leaves its image empty.
     */
    @Override
    public Maybe<Integer> flashStateImage() {
        return new Maybe<>( R.drawable.flashing_liza );
    }

    @Override
    public boolean deviceReconnectsAfterFwu() {
        return false;
    }

    @Override
    public boolean hasFinishingDownloadBar() {
        return false;
    }
}
