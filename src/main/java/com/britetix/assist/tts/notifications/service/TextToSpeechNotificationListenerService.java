/*
 * Turns posted notifications into spoken readouts. Each posted notification must first pass the
 * readout-state check, then goes to the first controller that accepts it. The resulting item's
 * message is spoken through TextToSpeechService unless it is empty or its identifier is already in
 * the static spoken cache. For a removed notification, the same item is rebuilt to drop its
 * identifier from that cache, and then entries older than a day are purged.
 */
package com.britetix.assist.tts.notifications.service;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.britetix.assist.diagnostics.Logg;
import com.britetix.assist.tts.PhoneTtsFeature;
import com.britetix.assist.tts.notifications.service.configuration.ITtsServiceController;
import com.britetix.assist.tts.notifications.service.configuration.TtsServiceControllerFactory;
import com.britetix.assist.tts.service.TextToSpeechService;
import com.lanvobex.jabraassist.utils.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TextToSpeechNotificationListenerService extends NotificationListenerService {
    private static final String TAG = "TextToSpeechNotificationListenerService";

    /**
     * Filled in onCreate and searched in list order; only the first controller that accepts a
     * notification is ever consulted for it.
     */
    private List<ITtsServiceController> ttsServices;

    // Spoken identifiers mapped to the time they were spoken
    private static final Map<String, Long> spoken = new HashMap<String, Long>();

    @Override
    public void onCreate() {
        super.onCreate();

        ttsServices = new TtsServiceControllerFactory().createAllTtsServiceControllers();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
        Logg.d(TAG, "\n\nTTS -> incoming...  from '" + notification.getPackageName() + "'");

        // Quick test whether TTS is enabled and supported
        boolean isTTSEnabled = PhoneTtsFeature.isGeneralTextToSpeechSupportEnabled(this);
        if (!isTTSEnabled) {
            Logg.d(TAG, "TTS -> incoming... " + "[IGNORED: TTS not enabled]");
            return;
        }

        TtsItem item = produceTtsItem(notification);

        final String message = item.ttsMessage();
        if (message.isEmpty()) {
            Logg.d(TAG, "TTS -> incoming... " + "[NOT SPOKEN since message is empty]");
            return;
        }

        final String spokenId = item.spokenIdentifier();
        // An empty identifier, as the messenger item returns, skips the cache, so that message is
        // spoken every time it is posted.
        if (!spokenId.isEmpty()) {
            if (spoken.containsKey(spokenId)) {
                Logg.d(TAG, "TTS -> incoming... [NOT SPOKEN since already spoken, i.e. found in spoken-cache, key '" + spokenId + "']");
                return;
            }
            final Long now = System.currentTimeMillis();
            spoken.put(spokenId, now);
            Logg.d(TAG, "TTS -> incoming... [ADDED spokenIdentifier to spoken-cache: '" + spokenId + "']");
        } else {
            Logg.d(TAG, "TTS -> incoming... [NOT ADDED spokenIdentifier to spoken-cache: '" + spokenId + "']");
        }

        Logg.d(TAG, "TTS -> incoming... [SPOKEN message: '" + message + "']");
        TextToSpeechService.Companion.talk(this.getApplicationContext(), message, notification.getPostTime());
    }

    private TtsItem produceTtsItem(StatusBarNotification notification) {
        String packageName = notification.getPackageName();
        new TtsLogItem(notification);
        for (ITtsServiceController ttsService : ttsServices) {
            if (ttsService.canConsumeNotification(notification)) {
                String preferenceLabel = getString(ttsService.getPreferenceUI().preference_key);

                boolean isTtsPrefEnabled = Preferences.isEnabled(getString(ttsService.getPreferenceUI().preference_key));

                Logg.d(TAG, "TTS -> tts-item... [" + ttsService.getServiceLogName() + " notification identified]");

                // When the matching controller's preference is off, the result is an ignored item;
                // later controllers in the list are not tried.
                if (isTtsPrefEnabled) {
                    return ttsService.createTtsItem(getApplicationContext(), notification);
                } else {
                    Logg.d(TAG, "TTS -> tts-item... [IGNORED " + ttsService.getServiceLogName() + " : TTS setting [" + preferenceLabel + "] is OFF]");
                    return new TtsIgnoredItem();
                }
            }
        }
        Logg.d(TAG, "TTS -> tts-item... [IGNORED: for unknown app with package name: '" + packageName + "']");
        return new TtsIgnoredItem();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
        Logg.d(TAG, "TTS -> removing...  package '" + notification.getPackageName() + "'");
        // The identifier is recomputed from the removed notification, so the cache entry is found
        // only if the item yields the same identifier as when it was posted.
        TtsItem item = produceTtsItem(notification);
        String spokenId = item.spokenIdentifier();
        Long removedObj = spoken.remove(spokenId); // removing the stored item
        if (removedObj != null) {
            Logg.d(TAG, "TTS -> removing... REMOVED spokenIdentifier from spoken-cache, spokenIdentifier '" + spokenId + "' (message '" + item.ttsMessage() + "')");
        } else {
            Logg.d(TAG, "TTS -> removing... (Identifier not found in spoken-cache, spokenIdentifier '" + spokenId + "' ... message '" + item.ttsMessage() + "')");
        }
        // Cleanup stored items
        cleanUp(spoken);
    }

    /**
     * Example: an entry stored at t = 1,000 ms is removed once now exceeds 1,000 + 86,400,000 =
     * 86,401,000 ms.
     */
    private void cleanUp(Map<String, Long> cache) {
        long now = System.currentTimeMillis();
        long expire = (long) 1000 * 60 * 60 * 24;
        // Keys are gathered first and removed after the loop, because removing from a HashMap
        // while iterating its keySet throws ConcurrentModificationException.
        List<String> remove = new ArrayList<>();
        for (String key : cache.keySet()) {
            // Older than 24 hours
            if (now > cache.get(key) + expire) remove.add(key);
        }
        for (String key : remove) cache.remove(key);
        Logg.d(TAG, "TTS -> ... (cleaned '" + remove.size() + "' old items from spoken cache)");
    }
}
