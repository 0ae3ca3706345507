/*
 * Contract for checking whether phone TTS engines are available and enabled, and for releasing the
 * engine.
 */
package com.britetix.assist.tts;

public interface TtsFeature {
    boolean doesPhoneHaveTts();
    boolean isTtsEnabled();

    void shutdown();
}
