/*
 * Describes the installed TTS engines, languages and voices, with a default engine and a default
 * language that may each be absent.
 */
package com.britetix.assist.tts;

import com.britetix.assist.util.Maybe;

import java.util.Locale;

public interface TextToSpeechEnvironment {
    Maybe<String> defaultEngine();

    Iterable<Engine> engines();

    Iterable<Locale> supportedLanguages();

    Maybe<Locale> defaultLanguage();

    Iterable<Voice> voices();
}
