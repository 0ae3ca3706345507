/*
 * Builds a readout from a messenger notification's title and text, using the last of the text
 * lines when the text is empty; it supplies no identifier for deduplication.
 */
package com.britetix.assist.tts.notifications.service;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TEXT_LINES;
import static android.app.Notification.EXTRA_TITLE;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

public class TtsFacebookMessengerItem implements TtsItem {
    private String ttsMessage;

    public TtsFacebookMessengerItem(Context context, StatusBarNotification notification) {
        Notification androidNotification = notification.getNotification();
        Bundle extras = androidNotification.extras;
        String title = extras.getCharSequence(EXTRA_TITLE, "").toString();
        String text = extras.getCharSequence(EXTRA_TEXT, "").toString();
        CharSequence[] textLines = extras.getCharSequenceArray(EXTRA_TEXT_LINES);
        // Example: text "" with lines ["a", "b"] gives "b"; a non-empty text is kept as is.
        text = text.length() == 0 && textLines != null && textLines.length > 0 ? textLines[textLines.length - 1].toString() : text;
        ttsMessage = prepareTtsMessage(context, title, text);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    private String prepareTtsMessage(Context context, String title, String text) {
        // An empty title and an empty text give an empty message, which the listener does not
        // speak.
        if (title.length() == 0 && text.length() == 0) return "";
        return LocalizedTtsStrings.getString(R.string.tts_notification_template_facebookmessenger_a, title, text);
    }

    @Override
    public String spokenIdentifier() {
        // The identifier is empty, so the listener never caches these and speaks them each time
        // they are posted.
        return "";
    }
}
