/*
 * Calendar controller for the QQMAIL_APP package that accepts only notifications whose EXTRA_TITLE
 * equals QQMAIL_STATIC_STRING_CALENDAR_REMINDERS, turning each into a TtsQqmailCalenderItem. The
 * title test is static and package-private, so TtsServiceQqmailMail can apply its negation and
 * split this one package's notifications between the two controllers.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.notifications.service.TtsItem;
import com.britetix.assist.tts.notifications.service.TtsQqmailCalenderItem;

class TtsServiceQqmailCalendar extends AbstractCalendarTtsServiceController {

    private static final String QQMAIL_APP = "com.tencent.androidqqmail";

    private static final String QQMAIL_STATIC_STRING_CALENDAR_REMINDERS = "日历提醒"; // "Calendar reminder"

    @Override
    public TtsItem createTtsItem(final Context context, final StatusBarNotification notification) {
        return new TtsQqmailCalenderItem(context, notification);
    }

    @Override
    public boolean canConsumeNotification(final StatusBarNotification s) {
        // The package is checked first, so the title of a notification from another package is
        // never tested.
        return super.canConsumeNotification(s) && isQqmailCalendarNotification(s);
    }

    static boolean isQqmailCalendarNotification(final StatusBarNotification s) {
        final Bundle extras = s.getNotification().extras;
        final CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
        // A missing title counts as not a calendar notification, and the comparison is exact, so
        // any other title fails.
        return title != null && QQMAIL_STATIC_STRING_CALENDAR_REMINDERS.equals(title.toString());
    }

    @Override
    public String getPackageName() {
        return QQMAIL_APP;
    }

    @Override
    public String getServiceLogName() {
        return "QQMail CALENDAR";
    }
}
