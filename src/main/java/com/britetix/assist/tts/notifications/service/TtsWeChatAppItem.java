package com.britetix.assist.tts.notifications.service;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

/**
 * Title and text are read once in the constructor and passed to the template as two separate
 * arguments.
 */
public class TtsWeChatAppItem implements TtsItem {

    private final String ttsMessage;

    /**
     * Constructor
     *
     * @param context Android context
     * @param n       status bar notification
     */
    public TtsWeChatAppItem(final Context context, final StatusBarNotification n) {
        final Bundle extras = n.getNotification().extras;
        final String title = extras.getCharSequence(Notification.EXTRA_TITLE, "").toString();
        final String message = extras.getCharSequence(Notification.EXTRA_TEXT, "").toString(); // android.text
        this.ttsMessage = prepareTtsMessage(title, message);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    private static String prepareTtsMessage(final String title, final String message) {
        final String filteredMessage = filterTtsMessage(message);
        // Returns "" only when both parts are empty. If just one part is empty, the template is
        // still filled.
        if ((title.length() == 0) && (filteredMessage.length() == 0)) {
            return "";
        }
        return LocalizedTtsStrings.getString(R.string.tts_notification_template_wechatapp_a, title, filteredMessage);
    }

    /**
     * Static and package-private so it can run without a notification. The lazy .*? removes text
     * up to the first colon, so "[2] G: time: 5" gives "time: 5". Text without the bracket prefix is
     * returned unchanged.
     */
    static String filterTtsMessage(final String message) {
        // NOTE: removes a leading counter prefix: "[21] MyGroup: Dinner is served" becomes "Dinner is served"
        return message.replaceFirst("^\\[\\d+[^\\]]*\\].*?:\\s*", "");
    }

    @Override
    public String spokenIdentifier() {
        // Always empty for this item, unlike items that combine package and message.
        return "";
    }
}
