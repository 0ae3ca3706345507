/*
 * Settings screen that binds to the text-to-speech service while visible and passes the bound
 * environment, wrapped in MessageReaoudSettingAdapter, to a callback registered by its fragment.
 * The fragment's request and the binding may complete in either order. awaitMessageReadoutSettings
 * stores the callback and fires it at once if an environment is already held, and the bind
 * callback fires whichever callback is stored. A null environment closes the screen with a toast.
 */
package com.britetix.assist.ui.settings.tts

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceFragment
import android.widget.Toast

import com.britetix.assist.app.ScreenId
import com.britetix.assist.tts.TextToSpeechEnvironment
import com.britetix.assist.tts.service.TtsServiceConnection
import com.britetix.assist.ui.settings.SettingsActivity
import com.lanvobex.jabraassist.R

class MessageReadoutSettingsActivity : SettingsActivity(), MessageReadoutSettingsFragmentClient {
    companion object {
        private const val TAG = "MessageReadoutSettingsActivity"

        fun start(context: Context) {
            val intent = Intent(context, MessageReadoutSettingsActivity::class.java)
            context.startActivity(intent)
        }
    }

    private var textToSpeechEnvironment: TextToSpeechEnvironment? = null
    /**
     * Stays MESSAGE_READOUT unless the "screen" extra matches one of the two known values checked
     * in onCreate.
     */
    private var screenId: ScreenId = ScreenId.MESSAGE_READOUT

    private val ttsServiceConnection = TtsServiceConnection()
    private var messageReadoutSettingsCallback: (MessageReadoutSettings) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras or an unrecognised "screen" value leave screenId unchanged.
        intent?.extras?.run {
            val openType = getString("screen")
            if ("tts_settings_details_screen" == openType) {
                screenId = ScreenId.MESSAGE_READOUT_SETTINGS
            }
            if ("tts_settings_services_social_screen" == openType) {
                screenId = ScreenId.MESSAGE_READOUT_SOCIAL
            }
        }
    }

    /**
     * Binding here and unbinding in onStop means every return to the screen binds again and
     * delivers a fresh environment to the stored callback.
     */
    override fun onStart() {
        super.onStart()
        getTextToSpeechEnvironment()
    }

    override fun onStop() {
        super.onStop()
        ttsServiceConnection.unbind(this)
    }

    private fun getTextToSpeechEnvironment() {
        // Runs once per successful connection, possibly after the fragment already registered its
        // callback.
        ttsServiceConnection.bind(this) {
            if (it == null)
                closeScreenWithError()
            else {
                textToSpeechEnvironment = it
                messageReadoutSettingsCallback.invoke(MessageReaoudSettingAdapter(it))
            }
        }
    }

    private fun closeScreenWithError() {
        Toast.makeText(this, "Text to speech environment not available", Toast.LENGTH_SHORT)
            .show()
        finish()
    }

    override fun title(): String = resources.getString(R.string.home_tts_title)
    override fun fragment(): PreferenceFragment =
        MessageReadoutSettingsFragment.instance()

    override fun awaitMessageReadoutSettings(messageReadoutSettingsCallback: (MessageReadoutSettings) -> Unit) {
        // The qualified this separates the property from the parameter with the same name.
        this@MessageReadoutSettingsActivity.messageReadoutSettingsCallback =
            messageReadoutSettingsCallback
        // Fires immediately when binding finished before the fragment asked.
        textToSpeechEnvironment?.run {
            messageReadoutSettingsCallback.invoke(MessageReaoudSettingAdapter(this))
        }
    }
}
