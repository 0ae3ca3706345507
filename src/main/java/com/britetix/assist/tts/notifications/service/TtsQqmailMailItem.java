/*
 * Turns a notification into a TTS item at construction. prepareTtsMessage picks text from
 * EXTRA_TEXT_LINES and fills the tts_notification_from_qqmail_a template, and the stored result
 * serves both getters.
 */
package com.britetix.assist.tts.notifications.service;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

public class TtsQqmailMailItem implements TtsItem {
    private String packageName;
    private String ttsMessage;

    /**
     * Constructor
     *
     * @param context Android context
     * @param n       status bar notification
     */
    public TtsQqmailMailItem(final Context context, final StatusBarNotification n) {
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
        return packageName + "#" + ttsMessage;
    }

    private String prepareTtsMessage(final Context context, final Bundle extras) {
        // Only the text-lines extra is read, never EXTRA_TEXT; a null or empty array gives an
        // empty message.
        final CharSequence[] extraLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (extraLines != null) {
            if (extraLines.length != 0) {
                // With exactly one line, the title is put in front, e.g. title 'Report' and line
                // 'Ready' give 'Report Ready'.
                if (extraLines.length == 1) {
                    final String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
                    final String ttsContentMessage = extraLines[0].toString();
                    final String content = title + " " + ttsContentMessage;
                    return LocalizedTtsStrings.getString(R.string.tts_notification_from_qqmail_a, content);
                }
                // With two or more lines, only the first line is used and the title is dropped.
                return LocalizedTtsStrings.getString(R.string.tts_notification_from_qqmail_a, extraLines[0].toString());
            }
        }
        return "";
    }
}
