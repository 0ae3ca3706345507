/*
 * Base for email controllers that supplies one PreferenceUI built from email string resources, the
 * TTS_READOUT_EMAIL event and the EMAIL category. The category method is final, so subclasses
 * cannot change it. Subclasses provide the package name, log name and item creation.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.service.notification.StatusBarNotification;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.lanvobex.jabraassist.R;

abstract class AbstractEmailTtsServiceController implements ITtsServiceController {

    private final ITtsServiceController.PreferenceUI ui = new ITtsServiceController.PreferenceUI(R.string.tts_services_email,
            R.string.tts_settings_services_basic_email_item,
            R.string.tts_settings_services_basic_email_description_on_a,
            R.string.tts_settings_services_basic_email_description_off_a,
            R.string.tts_settings_services_basic_email_description_not_supported);

    @Override
    public PreferenceUI getPreferenceUI() {
        return ui;
    }

    @Override
    public AnalyticsEvents getAnalyticsEvent() {
        return AnalyticsEvents.TTS_READOUT_EMAIL;
    }

    @Override
    public final Category getServiceCategory() {
        return Category.EMAIL;
    }

    @Override
    public boolean canConsumeNotification(final StatusBarNotification s) {
        // Matches on package name only; subclasses that share a package can narrow this by
        // overriding.
        return getPackageName().equals(s.getPackageName());
    }
}
