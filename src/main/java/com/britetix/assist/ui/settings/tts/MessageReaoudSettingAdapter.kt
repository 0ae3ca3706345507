/*
 * Presents a TextToSpeechEnvironment as MessageReadoutSettings by delegating each call directly to
 * it.
 */
package com.britetix.assist.ui.settings.tts

import com.britetix.assist.tts.Engine
import com.britetix.assist.tts.TextToSpeechEnvironment
import com.britetix.assist.util.Maybe

import java.util.Locale

class MessageReaoudSettingAdapter(val textToSpeechEnvironment: TextToSpeechEnvironment) :
    MessageReadoutSettings {
    override fun supplyEngines(): Iterable<Engine> = textToSpeechEnvironment.engines()
    override fun defaultEngineId(): Maybe<String> = textToSpeechEnvironment.defaultEngine()
    override fun supplyLanguages(): Iterable<Locale> = textToSpeechEnvironment.supportedLanguages()

    /**
     * A NullPointerException from the environment becomes a no-argument Maybe instead of crashing
     * the caller, while other exceptions still propagate.
     */
    override fun defaultLanguage(): Maybe<Locale> {
        return try {
            textToSpeechEnvironment.defaultLanguage()
        } catch (e: NullPointerException) {
            Maybe()
        }
    }

}
