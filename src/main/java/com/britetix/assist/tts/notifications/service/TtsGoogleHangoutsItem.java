/*
 * Builds a chat readout from a notification's title and text after stripping a leading bracketed
 * prefix up to the first colon. The item is identified by package name plus message.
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

public class TtsGoogleHangoutsItem implements TtsItem {
    private final String packageName;
    private final String ttsMessage;

    public TtsGoogleHangoutsItem(Context context, StatusBarNotification notification) {
        this.packageName = notification.getPackageName();
        Notification androidNotification = notification.getNotification();
        Bundle extras = androidNotification.extras;
        String title = extras.getCharSequence(EXTRA_TITLE, "").toString();
        String text = extras.getCharSequence(EXTRA_TEXT, "").toString();
        text.split("\\r?\\n");
        this.ttsMessage = prepareTtsMessage(title, text);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    @Override public String spokenIdentifier() {
        return packageName + "#" + ttsMessage;
    }

    private static String prepareTtsMessage(String title, String text) {
        String filteredMessage = filterTtsMessage(text);

        // Checked after filtering, so an empty title with a text that is only a prefix, such as
        // "[2] Bob:", gives an empty message.
        if (title.length() == 0 && filteredMessage.length() == 0) return "";
        return LocalizedTtsStrings.getString(R.string.tts_notification_template_hangouts_a, title, filteredMessage);
    }

    /**
     * Removes a leading prefix of the form "[<digits>...] sender:" (plus following whitespace)
     * from the notification text.
     */
    static String filterTtsMessage(String notificationText) {
        String filteredText = notificationText;
        // The colon match is lazy, so only the text up to the first colon after the bracket is
        // removed: "[3 new] Ann: see: x" becomes "see: x". Text that does not start with "[" and a
        // digit is left unchanged.
        filteredText = filteredText.replaceFirst("^\\[\\d+[^\\]]*\\].*?:\\s*", "");
        return filteredText;
    }
}
