/*
 * Read-only source of text-to-speech engines and languages, with each default possibly absent
 * through Maybe.
 */
package com.britetix.assist.ui.settings.tts

import com.britetix.assist.tts.Engine
import com.britetix.assist.util.Maybe

import java.util.Locale

interface MessageReadoutSettings {
    fun supplyEngines(): Iterable<Engine>
    fun defaultEngineId(): Maybe<String>
    fun supplyLanguages(): Iterable<Locale>
    fun defaultLanguage(): Maybe<Locale>
}
