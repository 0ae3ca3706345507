/*
 * Fills the tts_notification_from_qqmail_a template with the notification's EXTRA_TEXT once, at
 * construction, and stores the result. The identifier is the package name, '#', then that stored
 * message.
 */
package com.britetix.assist.tts.notifications.service;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

public class TtsQqmailCalenderItem implements TtsItem {
    private final String packageName;
    private String ttsMessage;

    public TtsQqmailCalenderItem(final Context context, final StatusBarNotification n) {
        this.packageName = n.getPackageName();
        final Bundle extras = n.getNotification().extras;
        this.ttsMessage = prepareTtsMessage(context, extras);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    @Override
    public String spokenIdentifier() {
        // Two notifications from the same package with the same text give the same identifier.
        return packageName + "#" + ttsMessage;
    }

    private String prepareTtsMessage(final Context context, final Bundle extras) {
        // A missing EXTRA_TEXT falls back to an empty string, so the template is filled with empty
        // text rather than null.
        return LocalizedTtsStrings.getString(R.string.tts_notification_from_qqmail_a,
                extras.getCharSequence(Notification.EXTRA_TEXT, "").toString());
    }
}
