/*
 * Email controller for the GOOGLE_INBOX_APP package. The UI, event, category and package matching
 * all come from the email base, and each matched notification becomes a TtsGoogleInboxItem.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.notifications.service.TtsGoogleInboxItem;
import com.britetix.assist.tts.notifications.service.TtsItem;

class TtsServiceGoogleInbox extends AbstractEmailTtsServiceController {

    private static final String GOOGLE_INBOX_APP = "com.google.android.apps.inbox";

    @Override
    public TtsItem createTtsItem(final Context context, final StatusBarNotification notification) {
        // A fresh item is made per notification; nothing is cached here.
        return new TtsGoogleInboxItem(context, notification);
    }

    @Override
    public String getPackageName() {
        return GOOGLE_INBOX_APP;
    }

    @Override
    public String getServiceLogName() {
        return "Google Inbox";
    }
}
