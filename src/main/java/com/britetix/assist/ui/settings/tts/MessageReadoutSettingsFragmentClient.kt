/*
 * Lets a settings fragment register a callback that receives MessageReadoutSettings when the host
 * has them.
 */
package com.britetix.assist.ui.settings.tts

import com.britetix.assist.ui.settings.SettingsFragmentClient

interface MessageReadoutSettingsFragmentClient : SettingsFragmentClient {
    fun awaitMessageReadoutSettings(messageReadoutSettingsCallback: (MessageReadoutSettings) -> Unit)
}
