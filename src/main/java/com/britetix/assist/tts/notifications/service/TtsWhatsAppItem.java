/*
 * Picks a title and message from EXTRA_TITLE, EXTRA_TEXT and EXTRA_TEXT_LINES at construction. It
 * then fills the tts_notification_from_whatsapp_a template with the two joined by a space. The
 * message is computed once and returned by ttsMessage, and it also forms the package-prefixed
 * spokenIdentifier.
 */
package com.britetix.assist.tts.notifications.service;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

public class TtsWhatsAppItem implements TtsItem {

    private final String packageName;
    private final String ttsMessage;

    /**
     * Constructor
     *
     * @param context Android context
     * @param n       status bar notification
     */
    public TtsWhatsAppItem(final Context context, final StatusBarNotification n) {
        this.packageName = n.getPackageName();
        final Bundle extras = n.getNotification().extras;
        final CharSequence[] extraLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        String message = "";
        String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
        final String text = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString();
        // When EXTRA_TEXT is empty but text lines exist, the last line is used, e.g. lines ['a',
        // 'b'] give the message 'b' next to the title.
        if (text.length() == 0 && extraLines != null && extraLines.length > 0) {
            message = extraLines[extraLines.length - 1].toString();
        } else if (text.length() != 0 && extraLines != null) {
            // text together with text lines: both title and message stay empty
            title = "";
        } else {
            // Reached when text is present without a lines array, or when text is empty and the
            // lines are absent or empty; the text, possibly empty, becomes the message.
            message = text;
        }
        this.ttsMessage = prepareTtsMessage(context, title, message);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    @Override
    public String spokenIdentifier() {
        return packageName + "#" + ttsMessage;
    }

    private String prepareTtsMessage(final Context context, final String title, final String message) {
        // An empty title and message give an empty result rather than a template around a lone
        // space.
        if ((title.length() == 0) && (message.length() == 0)) {
            return "";
        }
        return LocalizedTtsStrings.getString(R.string.tts_notification_from_whatsapp_a, title + " " + message);
    }
}
