/*
 * Fixes the category to SOCIAL (final) and matches notifications by package name. Each subclass
 * must supply its own UI and analytics event.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.service.notification.StatusBarNotification;

abstract class AbstractSocialTtsServiceController implements ITtsServiceController {

    @Override
    public final Category getServiceCategory() {
        return Category.SOCIAL;
    }

    @Override
    public boolean canConsumeNotification(final StatusBarNotification s) {
        return getPackageName().equals(s.getPackageName());
    }
}
