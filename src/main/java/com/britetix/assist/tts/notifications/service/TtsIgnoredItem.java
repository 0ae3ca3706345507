/*
 * Both methods return empty strings, so this item has nothing to speak.
 */
package com.britetix.assist.tts.notifications.service;

public class TtsIgnoredItem implements TtsItem {
    @Override
    public String spokenIdentifier() {
        return "";
    }

    @Override
    public String ttsMessage() {
        return "";
    }
}
