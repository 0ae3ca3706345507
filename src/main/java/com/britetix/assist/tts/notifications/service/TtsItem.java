/*
 * Contract for an item that exposes a message text and an identifier string.
 */
package com.britetix.assist.tts.notifications.service;

public interface TtsItem {
    String ttsMessage();

    String spokenIdentifier();
}
