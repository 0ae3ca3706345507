/*
 * Base for calendar controllers that supplies one PreferenceUI built from calendar string
 * resources, the TTS_READOUT_CALENDAR event and the CALENDAR category. The category method is
 * final, so subclasses cannot change it. Subclasses provide the package name, log name and item
 * creation.
 */
package com.britetix.assist.tts.notifications.service.configuration;

import android.service.notification.StatusBarNotification;

import com.britetix.assist.analytics.AnalyticsEvents;
import com.lanvobex.jabraassist.R;

abstract class AbstractCalendarTtsServiceController implements ITtsServiceController {

    private final ITtsServiceController.PreferenceUI ui = new ITtsServiceController.PreferenceUI(R.string.tts_services_calendar,
            R.string.tts_settings_services_basic_calendar_item,
            R.string.tts_settings_services_basic_calendar_description_on_a,
            R.string.tts_settings_services_basic_calendar_description_off_a,
            R.string.tts_settings_services_basic_calendar_description_not_supported);

    @Override
    public PreferenceUI getPreferenceUI() {
        return ui;
    }

    @Override
    public AnalyticsEvents getAnalyticsEvent() {
        return AnalyticsEvents.TTS_READOUT_CALENDAR;
    }

    @Override
    public final Category getServiceCategory() {
        return Category.CALENDAR;
    }

    @Override
    public boolean canConsumeNotification(final StatusBarNotification s) {
        // Matches on package name only; subclasses that share a package can narrow this by
        // overriding.
        return getPackageName().equals(s.getPackageName());
    }
}
