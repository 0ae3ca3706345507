/*
 * Email controller for the GMAIL_APP package. The UI, event, category and package matching all
 * come from the email base, and each matched notification becomes a TtsGmailItem.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.tts.notifications.service.TtsGmailItem;
import com.britetix.assist.tts.notifications.service.TtsItem;

class TtsServiceGmail extends AbstractEmailTtsServiceController {

    private static final String GMAIL_APP = "com.google.android.gm";

    @Override
    public TtsItem createTtsItem(final Context context, final StatusBarNotification notification) {
        // A fresh item is made per notification; nothing is cached here.
        return new TtsGmailItem(context, notification);
    }

    @Override
    public String getPackageName() {
        return GMAIL_APP;
    }

    @Override
    public String getServiceLogName() {
        return "GMail";
    }
}
