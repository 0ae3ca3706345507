/*
 * Logs a notification's extras when constructed and then offers nothing to speak, since both
 * TtsItem methods return empty strings. The constructor calls printNotificationFieldsToLog once,
 * which writes the single-value text extras and then each element of the text-lines and people
 * arrays, between opening and closing marker lines.
 */
package com.britetix.assist.tts.notifications.service;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.diagnostics.Logg;

public class TtsLogItem implements TtsItem {

    private static final String TAG = "TtsLogItem";

    /**
     * Constructor
     *
     * @param n status bar notification
     */
    public TtsLogItem(final StatusBarNotification n) {
        // Logging is a side effect of construction, so creating the item is enough and no other
        // call is needed.
        printNotificationFieldsToLog(n);
    }

    /**
     * Pretty prints the notification's extras to the log.
     *
     * @param n notification
     */
    private void printNotificationFieldsToLog(final StatusBarNotification n) {
        final Bundle extras = n.getNotification().extras;

        Logg.d(TAG, "--> EXTRAS -->>>>>>>>>>>>>>>>>");
        Logg.d(TAG, "EXTRA_TITLE'" + extras.getCharSequence(Notification.EXTRA_TITLE) + "'");
        Logg.d(TAG, "EXTRA_TEXT'" + extras.getCharSequence(Notification.EXTRA_TEXT) + "'");
        Logg.d(TAG, "EXTRA_INFO_TEXT'" + extras.getCharSequence(Notification.EXTRA_INFO_TEXT) + "'");
        Logg.d(TAG, "EXTRA_SUB_TEXT'" + extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + "'");
        Logg.d(TAG, "EXTRA_TITLE_BIG'" + extras.getCharSequence(Notification.EXTRA_TITLE_BIG) + "'");
        Logg.d(TAG, "EXTRA_SUMMARY_TEXT'" + extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT) + "'");

        // Null and empty arrays are logged as separate cases, so the log shows whether the key was
        // absent or present with nothing in it; a populated array is logged one indexed entry per
        // element, e.g. two lines give entries [0] and [1].
        final CharSequence[] extraLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (extraLines == null) {
            Logg.d(TAG, "EXTRA_TEXT_LINES missing (is null)");
        } else if (extraLines.length == 0) {
            Logg.d(TAG, "EXTRA_TEXT_LINES missing (length is 0)");
        } else {
            for (int i = 0, size = extraLines.length; i < size; i += 1) {
                Logg.d(TAG, "EXTRA_TEXT_LINES[" + i + "] --> '" + extraLines[i].toString() + "'");
            }
        }

        // Handled like the text lines: null, empty and populated arrays each get their own log
        // output.
        final CharSequence[] people = extras.getCharSequenceArray(Notification.EXTRA_PEOPLE);
        if (people == null) {
            Logg.d(TAG, "EXTRA_PEOPLE missing (is null)");
        } else if (people.length == 0) {
            Logg.d(TAG, "EXTRA_PEOPLE missing (length is 0");
        } else {
            for (int i = 0, size = people.length; i < size; i += 1) {
                Logg.d(TAG, "EXTRA_PEOPLE[" + i + "] --> '" + people[i].toString() + "'");
            }
        }
        Logg.d(TAG, "<<<<<<<<<<<<<<<<<-- EXTRAS <--");
    }

    // TODO Maybe return something more useful
    @Override
    public String spokenIdentifier() {
        return "";
    }

    // TODO Maybe return something more useful
    @Override
    public String ttsMessage() {
        return "";
    }
}
