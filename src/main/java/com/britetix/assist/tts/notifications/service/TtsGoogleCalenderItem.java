/*
 * Builds a calendar readout from a notification whose text holds the time, optionally followed by
 * a newline and the location. Whether a location is present decides which template is used. The
 * item is identified by package name plus message.
 */
package com.britetix.assist.tts.notifications.service;

import static android.app.Notification.EXTRA_TEXT;
import static android.app.Notification.EXTRA_TITLE;

import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.util.Pair;

import com.britetix.assist.tts.LocalizedTtsStrings;
import com.lanvobex.jabraassist.R;

public class TtsGoogleCalenderItem implements TtsItem {
    private final String packageName;
    private String ttsMessage;

    public TtsGoogleCalenderItem(Context context, StatusBarNotification notification) {
        this.packageName = notification.getPackageName();
        Bundle extras = notification.getNotification().extras;
        String title = extras.getCharSequence(EXTRA_TITLE, "").toString();
        String textCombinedOfWhenAndWhereFields = extras.getCharSequence(EXTRA_TEXT, "").toString();
        Pair<String, String> split = parseWhenAndWhere(textCombinedOfWhenAndWhereFields);
        this.ttsMessage = prepareTtsMessage(context, title, split.first /* when */, split.second /* where */);
    }

    @Override
    public String ttsMessage() {
        return ttsMessage;
    }

    @Override
    public String spokenIdentifier() {
        return packageName + "#" + ttsMessage;
    }

    private Pair<String, String> parseWhenAndWhere(String textCombinedOfWhenAndWhereFields) {
        int newLine = textCombinedOfWhenAndWhereFields.indexOf('\n');
        // Splits at the first newline, but only when text follows it. Example: "10:00\nRoom 4"
        // gives when "10:00" and where "Room 4". "10:00\n" keeps the whole string, newline
        // included, as when, with an empty where. "a\nb\nc" gives where "b\nc".
        boolean hasWhere = newLine > -1 && textCombinedOfWhenAndWhereFields.length() > newLine + 1;
        final String when = hasWhere ? textCombinedOfWhenAndWhereFields.substring(0, newLine) : textCombinedOfWhenAndWhereFields;
        final String where = hasWhere ? textCombinedOfWhenAndWhereFields.substring(newLine + 1) : "";
        return new Pair<>(when, where);
    }

    private String prepareTtsMessage(Context context, String title, String when, String where) {
        // An empty where selects the template without a location; in both templates, when is
        // passed before title.
        if (where.isEmpty()) {
            return LocalizedTtsStrings.getString(R.string.tts_notification_template_calendar_a, when, title);
        } else {
            return LocalizedTtsStrings.getString(R.string.tts_notification_template_calendar_location_a, when, title, where);
        }
    }
}
