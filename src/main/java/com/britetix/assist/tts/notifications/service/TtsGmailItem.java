/*
 * Builds a mail readout from a notification's title and text and identifies it by package name
 * plus message, so the listener speaks the same mail text from the same package only once.
 */
package com.britetix.assist.tts.notifications.service;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

public class TtsGmailItem implements TtsItem {
    private final String packageName;
    private final String ttsMessage;

    public TtsGmailItem(Context context, StatusBarNotification notification) {
        this.packageName = notification.getPackageName();
        Notification androidNotification = notification.getNotification();
        Bundle extras = androidNotification.extras;
        String title = extras.getCharSequence(EXTRA_TITLE, "").toString();
        String text = extras.getCharSequence(EXTRA_TEXT, "").toString();
        this.ttsMessage = prepareTtsMessage(context, title, text);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    public String spokenIdentifier() {
        // Example: package "p" with message "m" gives "p#m".
        return packageName + "#" + ttsMessage;
    }

    private String prepareTtsMessage(Context context, String title, String text) {
        // Empty text gives an empty message even when a title is present, so the listener skips
        // it.
        if (text.isEmpty()) return "";
        return LocalizedTtsStrings.getString(R.string.tts_notification_template_mail_a, title, text);
    }
}
