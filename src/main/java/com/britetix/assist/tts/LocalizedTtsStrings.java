/*
 * Keeps one process-wide set of TTS strings loaded in the language chosen in preferences, falling
 * back to the device locale and then English. refreshLocaleFromPreferences reloads the set only
 * when that locale changes, and the getString methods read from it. All public methods lock on the
 * class, so a reload and a lookup never interleave. A refresh must run before the first lookup,
 * since runtimeLocaleStrings starts out null.
 */
package com.britetix.assist.tts;

import android.content.res.Resources;

import com.britetix.assist.util.Func1;
import com.britetix.assist.util.L10N;
import com.britetix.assist.util.RuntimeLocaleStrings;
import com.lanvobex.jabraassist.R;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.Locale;

public final class LocalizedTtsStrings {

    private static Locale currrentTtsLocale;
    private static RuntimeLocaleStrings runtimeLocaleStrings;

    public static synchronized void refreshLocaleFromPreferences(Resources resources) {
        updateCurrentTtsLocaleIfChanged(resources);
    }

    /**
     * Reloads the TTS strings when the TTS language set in the preferences has changed.
     */
    private static void updateCurrentTtsLocaleIfChanged(final Resources resources) {
        Func1<String, Integer> stringGetter = new Func1<String, Integer>() {
            @Override
            public String invoke(Integer param) {
                return resources.getString(param);
            }
        };

        Locale maybeTheUpdatedTtsLocale = currentTtsLocale(resources);
        // On the first call the cached locale is null, so equals is false and the strings always
        // load; later calls reload only when the locale really changes.
        if (!maybeTheUpdatedTtsLocale.equals(currrentTtsLocale)) {
            currrentTtsLocale = maybeTheUpdatedTtsLocale;

            runtimeLocaleStrings = loadStringsInLocale(resources, currrentTtsLocale, stringGetter);
        }
    }

    public static synchronized String getString(int id) {
        return runtimeLocaleStrings.getString(id);
    }

    public static synchronized String getString(int id, String ... args) {
        // Fills the loaded template with the arguments in order; for example, a template with two
        // %s gets args[0] and then args[1].
        return String.format(getString(id), args);
    }

    private static RuntimeLocaleStrings loadStringsInLocale(
            Resources resources,
            Locale locale,
            Func1<String, Integer> stringGetter) {
        // RuntimeLocaleStrings receives exactly the ids listed in stringResourceIds.
        return new RuntimeLocaleStrings(resources, locale, stringGetter, stringResourceIds());
    }

    private static int[] stringResourceIds() {
        return new int[] {
                R.string.tts_settings_details_speech_sample,
                R.string.tts_notification_template_sms_a,
                R.string.tts_notification_template_mail_a,
                R.string.tts_notification_from_google_inbox_a,
                R.string.tts_notification_from_qqmail_a,
                R.string.tts_notification_template_calendar_a,
                R.string.tts_notification_template_calendar_location_a,
                R.string.tts_notification_template_facebookmessenger_a,
                R.string.tts_notification_from_whatsapp_a,};
    }

    private static Locale currentTtsLocale(Resources resources) {
        String ttsLanguageSetting =
                Preferences.getString(resources.getString(R.string.tts_settings_details_language), null);

        Locale ttsLocale =
                ttsLanguageSetting != null ? L10N.localeFromString(ttsLanguageSetting) : Locale.getDefault();
        // Reached only when L10N.localeFromString returns null, since Locale.getDefault() does not
        // return null.
        if (ttsLocale == null) {
            ttsLocale = Locale.ENGLISH;
        }
        return ttsLocale;
    }
}
