package com.britetix.assist.tts;

/**
 * A voice of a text-to-speech engine, as listed by TextToSpeechEnvironment.voices(), which lists
 * none at present.
 */
public final class Voice {
}
