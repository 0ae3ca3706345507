/*
 * Calendar controller for the GOOGLE_CALENDAR_APP package. The UI, event, category and package
 * matching all come from the calendar base, and each matched notification becomes a
 * TtsGoogleCalenderItem.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.notifications.service.TtsGoogleCalenderItem;
import com.britetix.assist.tts.notifications.service.TtsItem;

class TtsServiceGoogleCalendar extends AbstractCalendarTtsServiceController {

    private static final String GOOGLE_CALENDAR_APP = "com.google.android.calendar";

    @Override
    public TtsItem createTtsItem(final Context context, final StatusBarNotification notification) {
        // A fresh item is made per notification; nothing is cached here.
        return new TtsGoogleCalenderItem(context, notification);
    }

    @Override
    public String getPackageName() {
        return GOOGLE_CALENDAR_APP;
    }

    @Override
    public String getServiceLogName() {
        return "Google Calendar";
    }
}
