/*
 * Email controller for the QQMAIL_APP package that takes every notification from it except those
 * TtsServiceQqmailCalendar recognises by title, and turns each into a TtsQqmailMailItem.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.notifications.service.TtsItem;
import com.britetix.assist.tts.notifications.service.TtsQqmailMailItem;

class TtsServiceQqmailMail extends AbstractEmailTtsServiceController {

    private static final String QQMAIL_APP = "com.tencent.androidqqmail";

    @Override
    public TtsItem createTtsItem(final Context context, final StatusBarNotification notification) {
        return new TtsQqmailMailItem(context, notification);
    }

    @Override
    public boolean canConsumeNotification(final StatusBarNotification s) {
        // Negating the calendar test keeps the two controllers disjoint, so a notification with no
        // title counts as mail.
        return super.canConsumeNotification(s) && !TtsServiceQqmailCalendar.isQqmailCalendarNotification(s);
    }

    @Override
    public String getPackageName() {
        return QQMAIL_APP;
    }

    @Override
    public String getServiceLogName() {
        return "QQMail MAIL";
    }
}
