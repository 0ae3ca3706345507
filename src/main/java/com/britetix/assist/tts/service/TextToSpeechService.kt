/*
 * Runs text-to-speech as an Android service. The companion helpers send intents, and
 * onStartCommand dispatches each one to speak, resume, halt, clear-queue or reconfigure; bound
 * clients query engines, languages and defaults through TtsServiceBinder. One TextToSpeech
 * instance starts asynchronously. Until onInit reports, and while a call is active or earbuds are
 * joined, messages wait in a bounded queue that is drained one utterance at a time, each onDone
 * starting the next. ttsLock guards the engine, its flags and the queue, and the service runs in
 * the foreground only while the app is not visible.
 */
package com.britetix.assist.tts.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.preference.PreferenceManager
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.britetix.assist.app.AppInfo
import com.britetix.assist.app.AppLifecycle
import com.britetix.assist.app.AssistApp
import com.britetix.assist.devices.BritetixDevices
import com.britetix.assist.diagnostics.Logg
import com.britetix.assist.tts.Engine
import com.britetix.assist.tts.PhoneTtsFeature
import com.britetix.assist.tts.TextToSpeechEnvironment
import com.britetix.assist.tts.TimeStampedMessage
import com.britetix.assist.tts.Voice
import com.britetix.assist.ui.NotificationChannelConstants
import com.britetix.assist.ui.start.MainActivity
import com.britetix.assist.ui.util.Toaster
import com.britetix.assist.util.L10N
import com.britetix.assist.util.LocaleMapper
import com.britetix.assist.util.Maybe
import com.britetix.assist.util.collections.Iterate
import com.lanvobex.jabraassist.R
import com.lanvobex.jabraassist.service.BritetixServiceConnector
import com.lanvobex.jabraassist.utils.Preferences

import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * Implements OnInitListener so the engine's asynchronous start reports to onInit. Implements
 * OnAudioFocusChangeListener so the service itself is the owner passed to requestAudioFocus and
 * abandonAudioFocus.
 */
class TextToSpeechService : Service(), TextToSpeech.OnInitListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Null before onCreate and after onDestroy. configure and restartTextToSpeechEngine replace
     * it, each shutting the old instance down first.
     */
    private var tts: TextToSpeech? = null
    /**
     * Guards tts, ttsInitiated, ttsReady and speechQueue across binder calls, start commands and
     * engine callbacks. synchronized is reentrant, so onInit and the binder can call methods that
     * take it again.
     */
    private val ttsLock = Object()
    /**
     * ttsInitiated becomes true once onInit has run, whatever its status; ttsReady becomes true
     * only on SUCCESS. speak queues text while the first is false and drops it while the first is
     * true but the second is false.
     */
    private var ttsInitiated = false
    private var ttsReady = false

    private val speechQueueLimit = 10
    /**
     * Created with a limit of speechQueueLimit. It is a var because clearQueue swaps in a fresh
     * instance.
     */
    private var speechQueue: EvictingQueue<TimeStampedMessage> = EvictingQueueImpl(speechQueueLimit)

    /**
     * speakAllQueued sets this for the message it hands to the engine. onDone calls it, and it
     * drains the next message only when the finished utterance id matches that message.
     */
    private var messageReadListener: MessageReadListener? = null
    /**
     * Volatile because requestAudioFocus and yieldAudioFocus run from utterance progress
     * callbacks, outside ttsLock.
     */
    @Volatile private var obtainedAudioFocus = false
    /**
     * Tracks startForeground so that repeated moveToForeground or moveToBackground calls do
     * nothing.
     */
    private var inForeground = false

    private var toaster: Toaster? = null

    /**
     * Allows one restart per successful init. restartTextToSpeechEngine clears it and a SUCCESS in
     * onInit sets it again, so repeated speak failures cannot restart the engine in a loop.
     */
    private var allowEngineRestartRecovery = true
    /**
     * Separate one-shot allowance for the restart that languages() triggers on an empty list;
     * nothing shown sets it back to true during this service instance.
     */
    private var allowEngineRestartLanguageRecovery = true

    private val binder = TtsServiceBinder()

    init {
        Logg.d(TAG, "TTS service constructed")
    }

    /**
     * onBind hands this to clients. Every query takes ttsLock and reads whichever TextToSpeech
     * instance is current, including one whose onInit has not yet run.
     */
    inner class TtsServiceBinder : Binder(), TextToSpeechEnvironment {
        override fun engines(): Iterable<Engine> {
            Logg.d(TAG, "engines")
            synchronized(ttsLock) {
                return Iterate.iterableFrom(availableEngines())
            }
        }
        override fun voices(): Iterable<Voice> {
            Logg.d(TAG, "voices")
            synchronized(ttsLock) {
                return Iterate.iterableFrom()
            }
        }
        override fun defaultEngine(): Maybe<String> {
            Logg.d(TAG, "defaultEngine")
            synchronized(ttsLock) {
                return Maybe(systemDefaultEngineId())
            }
        }
        override fun supportedLanguages(): Iterable<Locale> {
            Logg.d(TAG, "supportedLanguages")
            synchronized(ttsLock) {
                return languages()
            }
        }
        override fun defaultLanguage(): Maybe<Locale> {
            Logg.d(TAG, "defaultLanguage")
            synchronized(ttsLock) {
                return Maybe(defaultLocale())
            }
        }
        private val TAG = "TtsServiceBinder"
    }

    /**
     * Creating the engine starts asynchronous initialisation, and queued messages wait for onInit.
     * Observing app visibility from here on drives foreground promotion for the service's
     * lifetime.
     */
    override fun onCreate() {
        super.onCreate()
        Logg.d(TAG, "TTS created")
        toaster = AssistApp.instance().toaster()
        allowEngineRestartRecovery = true
        tts = createTTS()
        startObservingAppVisibility()
    }

    /**
     * Returns true after calling stopSelf, so the caller can skip foreground promotion for a
     * service that is about to end.
     */
    private fun stopIfTTSDisabled(): Boolean {
        if (!PhoneTtsFeature.isGeneralTextToSpeechSupportEnabled(this)) {
            stopSelf()
            return true
        }
        return false
    }

    private fun startObservingAppVisibility() {
        AppLifecycle.addObserver(appVisibilityObserver)
    }

    private fun stopObservingAppVisibility() {
        AppLifecycle.removeObserver(appVisibilityObserver)
    }

    /**
     * Shuts the engine down before the service goes away. Removing the observer mirrors the
     * registration in onCreate.
     */
    override fun onDestroy() {
        Logg.d(TAG, "TTS destroyed")
        tts?.let {
            it.shutdown()
            tts = null
        }
        stopObservingAppVisibility()
        super.onDestroy()
    }

    /**
     * BACKGROUND means no app screen is visible, so the service shows its own notification unless
     * the feature is off. FOREGROUND removes that notification again.
     */
    private val appVisibilityObserver: (AppLifecycle.State)->Unit = { state ->
        when(state) {
            AppLifecycle.State.BACKGROUND -> if (!stopIfTTSDisabled()) moveToForeground()
            AppLifecycle.State.FOREGROUND -> moveToBackground()
            else -> {}
        }
    }

    private fun moveToForeground() {
        if (inForeground) return
        // Notification channels exist only from Android O on, so the channel is set up there
        // before startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BritetixServiceConnector.createNotificationChannel(this)
        }
        startForeground(NotificationChannelConstants.TTS_NOTIFICATION_ID, createNotification())
        inForeground = true
    }

    private fun moveToBackground() {
        if (!inForeground) return
        // Passing true removes the notification along with the foreground state.
        stopForeground(true)
        inForeground = false
    }

    /**
     * isBound lets the delayed checks in onUnbind see whether a client came back within the delay.
     */
    override fun onBind(intent: Intent): IBinder? {
        Logg.d(TAG, "onBind: " + intent)
        isBound = true
        return binder
    }

    /**
     * True while the app is not visible, the only time the service needs its own foreground
     * notification.
     */
    private fun requiresForeground() = !AppLifecycle.isInForeground()

    private var isBound = false
    /**
     * Both branches wait 1000 ms and check again, so a quick rebind or a visibility change in
     * between cancels the action. Example: app in background, client unbinds, nobody rebinds
     * within a second, so the service goes foreground. Example: app visible and still unbound a
     * second later, so the service stops. Returning true asks the system to call onRebind for
     * later binds.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        super.onUnbind(intent)
        isBound = false
        if (requiresForeground()) {
            postDelayed(1000) {
                if (requiresForeground() && !isBound) {
                    moveToForeground()
                }
            }
        } else {
            postDelayed(1000) {
                if (!requiresForeground() && !isBound) {
                    stopSelf()
                }
            }
        }
        return true
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        isBound = true
    }

    /**
     * Calls startForeground first because on Android O and later the companion starts the service
     * with startForegroundService, which expects that call soon after start.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        moveToForeground()
        if (!requiresForeground()) {
            // Leave the foreground again right away while the app is visible
            moveToBackground()
        }
        Logg.d(TAG, String.format("onStartCommand: %s (#%d)", intent?.action ?: "NULL", startId))
        // Each intent runs at most one handler, checked in this order; actions that match none are
        // only logged.
        if (TextToSpeechIntents.ConfigRequest.isMatch(intent)) {
            Logg.d(TAG, "Config action")
            configure()
        } else if (TextToSpeechIntents.Talk.isMatch(intent)) {
            val text = TextToSpeechIntents.Talk.message(intent!!)
            val timeStampOfTextRequested = TextToSpeechIntents.Talk.timeStamp(intent)
            Logg.d(TAG, "Talk action: " + text)
            // A fresh random utterance id per request lets onDone and messageReadListener tell
            // utterances apart.
            speak(text, timeStampOfTextRequested, UUID.randomUUID().toString())
        } else if (TextToSpeechIntents.Resume.isMatch(intent)) {
            Logg.d(TAG, "Resume action")
            speakQueued()
        } else if (TextToSpeechIntents.Halt.isMatch(intent)) {
            Logg.d(TAG, "Halt action")
            stopSpeaking()
        } else if (TextToSpeechIntents.ClearQueue.isMatch(intent)) {
            Logg.d(TAG, "ClearQueue action")
            clearQueue()
        } else {
            Logg.d(TAG, "Ignoring unknown action")
        }
        // Checks the feature switch again one second after every command, after the foreground
        // call above has been made.
        postDelayed(1000) { stopIfTTSDisabled() }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed unless new intents are pending.
        return android.app.Service.START_NOT_STICKY
    }

    /**
     * Handler() binds to the calling thread's Looper. The callers here are lifecycle callbacks on
     * the service's main thread, so the delayed work runs there too.
     */
    private fun postDelayed(delayInMillis: Long, work:()->Unit) {
        Handler().postDelayed(work, delayInMillis)
    }

    /**
     * Tapping the ongoing notification opens MainActivity. setOnlyAlertOnce keeps re-posts of the
     * same notification silent.
     */
    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        return NotificationCompat.Builder(this, "assist_notification")
                .setContentTitle(getString(R.string.notif_foregr_message_readout))
                .setSmallIcon(R.drawable.foregr_notific_message_readout)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
    }

    /**
     * Runs once per instance that createTTS builds. On success it applies the saved language,
     * pitch and rate, marks the engine usable and allows one more restart. It then announces the
     * new configuration over LocalBroadcastManager and starts draining the queue. On failure
     * ttsInitiated still becomes true, so speak calls made outside a call and without joined
     * earbuds are dropped until configure or a restart creates a new engine.
     */
    override fun onInit(status: Int) {
        Logg.d(TAG, String.format("TTS onInit: %d", status))
        synchronized(ttsLock) {
            ttsInitiated = true
            if (status == TextToSpeech.SUCCESS) {
                Logg.d(TAG, "TTS init succeeded")
                setMessageReadoutParameters()
                ttsReady = true
                allowEngineRestartRecovery = true
                LocalBroadcastManager.getInstance(this).sendBroadcast(TextToSpeechIntents.ConfigResponse.create(this@TextToSpeechService))
                speakQueued()
            } else {
                toaster!!.makeShortToast(getString(R.string.tts_initialization_error_a))
                Logg.e(TAG, "TTS init failed")
                ttsReady = false
            }
        }
    }

    /**
     * Clears ttsInitiated before building, so speak queues text until the new instance's onInit. A
     * null engine preference selects the system default engine.
     */
    private fun createTTS(): TextToSpeech {
        ttsInitiated = false

        val selectedEngine = Preferences.getString(getString(R.string.tts_settings_details_engine), null)
        val speech: TextToSpeech
        if (selectedEngine != null) {
            Logg.d(TAG, "Creating TTS (Engine: $selectedEngine)")
            speech = TextToSpeech(applicationContext, this, selectedEngine)
        } else {
            Logg.d(TAG, "Creating TTS (Engine: default)")
            speech = TextToSpeech(applicationContext, this)
        }

        // Audio focus is requested when the engine starts an utterance and released when the
        // utterance finishes or fails. Only onDone notifies messageReadListener, so after an error
        // the queue waits for the next speakQueued call.
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                Logg.d(TAG,"Utterance onStart: " + utteranceId)
                requestAudioFocus()
            }

            override fun onDone(utteranceId: String) {
                Logg.d(TAG,"Utterance onDone: " + utteranceId)
                yieldAudioFocus()
                messageReadListener?.messageRead((utteranceId))
            }

            override fun onError(utteranceId: String) {
                Logg.d(TAG,"Utterance onError: " + utteranceId)
                yieldAudioFocus()
            }
        })

        return speech
    }

    /**
     * Called from onInit before ttsReady is set, so every utterance uses these values. The
     * language is applied only when a preference exists; otherwise the engine keeps its own.
     * Result codes are logged but not acted on.
     */
    private fun setMessageReadoutParameters() {
        tts?.let {
            val language = Preferences.getString(getString(R.string.tts_settings_details_language), null)
            val pitch = tryGetFloatValueFromPreferences(R.string.tts_settings_details_pitch, 1.0f)
            val rate = tryGetFloatValueFromPreferences(R.string.tts_settings_details_rate, 1.0f)

            var result: Int
            if (language != null) {
                result = it.setLanguage(L10N.localeFromString(language))
                Logg.d(TAG, "Setting TTS Language to $language with result: $result")
            }
            result = it.setPitch(pitch)
            Logg.d(TAG, "Setting TTS Pitch to $pitch with result: $result")
            result = it.setSpeechRate(rate)
            Logg.d(TAG, "Setting TTS Rate to $rate with result: $result")
        }
    }

    /**
     * Stores the default as text on first use so that the setting exists afterwards, then parses
     * the stored string. Example: a missing pitch key stores "1.0" and returns 1.0f, and a stored
     * "1.5" returns 1.5f. A non-numeric string makes toFloat throw NumberFormatException.
     */
    private fun tryGetFloatValueFromPreferences(resKey: Int, defaultVal: Float): Float {
        val key = getString(resKey)
        val defaultStr = "" + defaultVal
        if (!Preferences.hasKey(key)) {
            Preferences.setString(key, defaultStr)
        }
        val valStr = Preferences.getString(key, defaultStr)
        return valStr.toFloat()
    }

    /**
     * Rebuilds the engine so that changed engine, language, pitch or rate preferences take effect.
     * Queued messages stay in the queue and are spoken after the new onInit.
     */
    private fun configure() {
        synchronized(ttsLock) {
            ttsInitiated = false
            tts?.shutdown()
            tts = createTTS()
        }
    }
    /**
     * Has three outcomes under ttsLock. The message is queued while the engine is still starting,
     * a call is active or earbuds are joined; it goes to the engine when the engine is ready;
     * otherwise it is dropped. Nothing happens when tts is null.
     */
    private fun speak(text: String, messageTimeStamp: Long, utteranceID: String) {
        synchronized(ttsLock) {
            if (tts != null) {
                if (!ttsInitiated || isCallActive(applicationContext) || temporarilyDisabled()) {
                    speechQueue.queue(TimeStampedMessage(text, messageTimeStamp, utteranceID))
                } else if (ttsReady) {
                    // The utterance id goes into both option sets so that the
                    // UtteranceProgressListener callbacks receive it on either API path. QUEUE_ADD
                    // appends behind anything the engine is already speaking.
                    ttsOptions.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID)
                    ttsOptionsLegacy.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID)
                    val result: Int
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Logg.d(TAG, "Speaking '$text' (with legacy options) and utterance ID: $utteranceID")
                        result = tts!!.speak(text, TextToSpeech.QUEUE_ADD, ttsOptionsLegacy)
                    } else {
                        Logg.d(TAG, "Speaking '$text'(with bundle options) and utterance ID: $utteranceID")
                        result = tts!!.speak(text, TextToSpeech.QUEUE_ADD, ttsOptions, utteranceID)
                    }
                    Logg.d(TAG, String.format("TTS.Speak RC: %d", result))
                    // A return other than SUCCESS triggers one engine restart, which queues this
                    // text again with its original timestamp so the age check still applies when
                    // it is retried.
                    if (result != TextToSpeech.SUCCESS) {
                        restartTextToSpeechEngine(text, messageTimeStamp, utteranceID)
                    }
                } else {
                    Logg.d(TAG, "TTS not ready; speak ignored")
                }
            }
        }
    }

    /**
     * True only when the stored connected device id (-1 if none) resolves to a device that reports
     * earbuds-joined capability and the earbuds_joined preference is on. Speech waits in the queue
     * while this holds.
     */
    private fun temporarilyDisabled(): Boolean {
        val earbudsJoined = Preferences.isEnabled("earbuds_joined")
        val deviceId = Preferences.getInt("connected_device_id", -1)
        val device = BritetixDevices.tryObtainFromNumericId(deviceId)
        return device != null && device!!.hasEarbudsJoinedStateCapability() && earbudsJoined
    }

    /**
     * Callers hold ttsLock. The default arguments let languages() restart without queuing
     * anything. After a restart, new speech is queued until onInit, which drains the queue
     * including the retried text. A second failure before a successful init is only logged.
     */
    private fun restartTextToSpeechEngine(retryTextOrNull: String? = null, timeStamp: Long = 0, utteranceId: String? = null) {
        if (allowEngineRestartRecovery) {
            Logg.w(TAG, "Speech failed; attempting restart of TTS engine to recover.")
            retryTextOrNull?.let {
                speechQueue.queue(TimeStampedMessage(retryTextOrNull, timeStamp, utteranceId))
            }
            if (AppInfo.isDevBuild()) {
                toaster!!.makeShortToast("DEBUG: SPEECH FAILED - restarting TTS engine")
            }
            ttsInitiated = false
            ttsReady = false
            allowEngineRestartRecovery = false
            tts?.let {
                it.shutdown()
            }
            tts = createTTS()
        } else {
            Logg.e(TAG, "Already attempted to restart TTS engine - cannot recover.")
        }
    }
    /**
     * Used by Resume intents, by onInit and by the utterance chain; takes ttsLock before draining.
     */
    private fun speakQueued() {
        Logg.d(TAG, "speakQueued")
        synchronized(ttsLock) {
            speakAllQueued()
        }
    }
    /**
     * Hands one message at a time to the engine, and the next one starts only when
     * messageReadListener sees this utterance's onDone. A message that old() rejects is discarded
     * and the next one is tried at once; each step removes one message, so the recursion ends when
     * the queue is empty. Does nothing while the engine is uninitialised or earbuds are joined.
     * speak applies its own checks, so a dequeued message can be queued again, for example during
     * a call.
     */
    private fun speakAllQueued() {
        if (!speechQueue.isEmpty() && ttsInitiated && !temporarilyDisabled()) {
            Logg.d(TAG, "Speaking #" + speechQueue.size() + " queued messages")
            val message = speechQueue.dequeue()
            if (!message.old()) {
                messageReadListener = object : MessageReadListener {
                    override fun messageRead(utteranceId: String) {
                        if (utteranceId == message.utteranceId()) {
                            speakQueued()
                        }
                    }
                }
                speak(message.text(), message.timeStamp(), message.utteranceId())
                Logg.d(TAG, "Speaking queued: " + message.text())
            } else {
                Logg.d(TAG, "Queued message too old. Discarding: " + message.text())
                speakAllQueued()
            }
        }
    }

    /**
     * Stops the current and pending utterances inside the engine. The service's own queue is left
     * as it is, so a later Resume can still speak it.
     */
    private fun stopSpeaking() {
        Logg.d(TAG, "stopSpeaking")
        synchronized(ttsLock) {
            if (tts != null) {
                val result = tts!!.stop()
                Logg.d(TAG, String.format("TTS.Stop RC: %d", result))
            }
        }
    }
    /**
     * The queue is replaced rather than emptied, under ttsLock.
     */
    private fun clearQueue() {
        // Text already handed to the engine keeps playing; stopSpeaking is what silences that.
        Logg.d(TAG, "clearQueue")
        synchronized(ttsLock) {
            speechQueue = EvictingQueueImpl(speechQueueLimit)
        }
    }

    /**
     * Only MODE_IN_CALL counts as a call; in any other audio mode speech goes ahead.
     */
    private fun isCallActive(context: Context): Boolean {
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return manager.mode == AudioManager.MODE_IN_CALL
    }
    /**
     * Lists installed engines as Engine(name, label); the list is empty when no TextToSpeech
     * instance exists.
     */
    private fun availableEngines(): List<Engine> {
        val engines = mutableListOf<Engine>()
        for (engine in tts?.engines ?: emptyList<TextToSpeech.EngineInfo>()) {
            engines.add(Engine(engine.name, engine.label))
        }
        return engines
    }
    /**
     * Package name of the system default engine, or null when there is no instance.
     */
    private fun systemDefaultEngineId(): String? {
        return tts?.defaultEngine
    }

    /**
     * Prefers the API 21 availableLanguages set and falls back to probing the stored legacy locale
     * list when that call throws. An empty result is treated as a dead engine and triggers at most
     * one restart per service instance, with no text queued. The list is sorted by display name in
     * the default locale; on an English device, de_DE ("German (Germany)") comes after en_US
     * ("English (United States)").
     */
    private fun languages(): Iterable<Locale> {
        val langs = mutableListOf<Locale>()
        synchronized(ttsLock) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // This call may throw IllegalArgumentException on certain Samsung devices due to known TTS-Locale-bug,
                    // or a NullPointerException due to Android bug 80696; the legacy method is used instead then.
                    initSupportedLanguages21(langs)
                } catch (e: IllegalArgumentException) {
                    Logg.w(TAG, "Ignored IllegalArgumentException due to TTS-Locale-bug on certain Samsung devices. Using initSupportedLanguagesLegacy().", e)
                    initSupportedLanguagesLegacy(langs)
                } catch (e: NullPointerException) {
                    Logg.w(TAG, "Ignored NullPointerException due to known Android bug 80696. Using initSupportedLanguagesLegacy().", e)
                    initSupportedLanguagesLegacy(langs)
                }
            } else {
                initSupportedLanguagesLegacy(langs)
            }
            if (langs.size == 0) {
                if (AppInfo.isDevBuild()) {
                    toaster!!.makeShortToast("DEBUG: NO LANGUAGES AVAILABBLE - restarting TTS engine")
                }
                Logg.w(TAG, "TTS engine possibly dead - no languages reported supported")
                if (allowEngineRestartLanguageRecovery) {
                    Logg.w(TAG, "Attempting restart")
                    allowEngineRestartLanguageRecovery = false
                    restartTextToSpeechEngine()
                } else {
                    Logg.w(TAG, "Restart was already attempted - bailing out")
                }
            }
            Collections.sort(langs) { lhs, rhs -> lhs.displayName.compareTo(rhs.displayName) }
            return Iterate.iterableFrom(langs)
        }
    }

    /**
     * Copies the engine's locale set. A null set leaves langs empty, which languages() then treats
     * as a dead engine.
     */
    private fun initSupportedLanguages21(langs: MutableList<Locale>) {
        val supportedLanguages = tts?.availableLanguages

        if (supportedLanguages != null) {
            for (l in supportedLanguages!!) {
                langs.add(l)
            }
        }
    }

    /**
     * Probes the locale strings stored under tts_list_legacy_locales in the default
     * SharedPreferences; an absent set yields no languages.
     */
    private fun initSupportedLanguagesLegacy(langs: MutableList<Locale>) {

        val defaultSet = HashSet<String>()
        val legacySupportedTtsLanguages = PreferenceManager
                .getDefaultSharedPreferences(applicationContext)
                .getStringSet(getString(R.string.tts_list_legacy_locales), defaultSet)
        val allAndroidLocales = Array<Locale?>(legacySupportedTtsLanguages!!.size, { i -> null })
        var i = 0
        for (localeString in legacySupportedTtsLanguages!!) {
            // Splits on underscores and drops trailing empty parts: "en_US" gives [en, US], "en_"
            // gives [en] and "" gives [].
            val localeElements = localeString.split("_").dropLastWhile { it.isEmpty() }.toTypedArray()

            // One part gives a language-only locale and two add a country. Three or more use the
            // first three as language, country and variant. Zero parts skip the string without
            // advancing i, which leaves a null slot at the end of the array.
            when (localeElements.size) {
                1 -> allAndroidLocales[i] = Locale(localeElements[0])
                2 -> allAndroidLocales[i] = Locale(localeElements[0], localeElements[1])

                else -> {
                    if (localeElements.size < 3) continue
                    allAndroidLocales[i] = Locale(localeElements[0], localeElements[1], localeElements[2])
                }
            }
            i++
        }

        // Null slots never reach langs: they either fail the final check or land in the catch. The
        // catch logs any exception from the engine probe, so one bad locale does not end the loop.
        tts?.let {tts ->
            for (locale in allAndroidLocales) {
                try {

                    // isLanguageAvailable returns LANG_AVAILABLE, LANG_COUNTRY_AVAILABLE, LANG_COUNTRY_VAR_AVAILABLE,
                    // LANG_MISSING_DATA or LANG_NOT_SUPPORTED; the result has to match the detail level of the locale.

                    val res = tts!!.isLanguageAvailable(locale)
                    val variant = locale != null && locale!!.variant != null && !locale!!.variant.isEmpty()
                    val country = locale != null && locale!!.country != null && !locale!!.country.isEmpty()

                    // Example: Locale("en","US") is accepted only with LANG_COUNTRY_AVAILABLE or
                    // LANG_COUNTRY_VAR_AVAILABLE, so LANG_AVAILABLE alone rejects it. Locale("en")
                    // needs LANG_AVAILABLE or LANG_COUNTRY_VAR_AVAILABLE. A locale with a variant
                    // needs LANG_COUNTRY_VAR_AVAILABLE.
                    val locsupported = (!variant && !country && res == TextToSpeech.LANG_AVAILABLE) ||
                            (!variant && country && res == TextToSpeech.LANG_COUNTRY_AVAILABLE) ||
                            res == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
                    Log.d(TAG, "TextToSpeech Engine isLanguageAvailable " + locale + " (supported=" + locsupported +
                            ",res=" + res + ", country=" + locale?.country + ", variant=" + locale?.variant + ")")
                    if (locsupported && locale != null) {
                        langs.add(locale)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error checking if language is available for TTS (locale=$locale): ${e.javaClass.simpleName}-${e.message}", e)
                }

            }
        }
    }

    /**
     * On API 21 and later the lookup order is the engine's default voice, then its current voice,
     * then its defaultLanguage. Older APIs read defaultLanguage (API 18 and later) or the current
     * language, then convert three-letter codes. Without an engine, or on any exception, the
     * device default locale is returned.
     */
    private fun defaultLocale(): Locale {
        tts?.let {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // This call may throw IllegalArgumentException on certain Samsung devices due to known TTS-Locale-bug
                        return it.defaultVoice?.locale ?: it.voice?.locale ?: it.defaultLanguage
                    } catch (e: IllegalArgumentException) {
                        Logg.w(TAG, "Ignored IllegalArgumentException due to TTS-Locale-bug on certain Samsung devices. Using default locale instead.", e)
                        return Locale.getDefault()
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    return convertInvalidAndroidTtsLocaleToProperLocale(it.defaultLanguage)
                } else {
                    return convertInvalidAndroidTtsLocaleToProperLocale(it.language)
                }

            } catch (e: Exception) {
                Logg.e(TAG, "Exception during attempt to get default locale of TTS engine", e)
                return Locale.getDefault()
            }
        }
        return Locale.getDefault()
    }

    /**
     * Asks for focus only while music is playing, and then transiently with ducking allowed, so
     * the music can keep playing at lower volume. When no music plays, obtainedAudioFocus is left
     * unchanged.
     */
    private fun requestAudioFocus() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        if (audio.isMusicActive) {
            val result = audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                obtainedAudioFocus = true
                Logg.d(TAG, "Successfully obtained transient audio focus")
            } else {
                obtainedAudioFocus = false
                Logg.d(TAG, "Failed to obtain transient audio focus")
            }
        }
    }

    /**
     * Abandons focus only if requestAudioFocus obtained it, and clears the flag whatever
     * abandonAudioFocus returns, so each grant is released at most once.
     */
    private fun yieldAudioFocus() {
        if (obtainedAudioFocus) {
            Logg.d(TAG, "Previously obtained transient audio focus - time to yield")
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val result = audio.abandonAudioFocus(this)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Logg.d(TAG, "Successfully yielded transient audio focus")
            } else {
                Logg.d(TAG, "Failed to yield transient audio focus")
            }
            obtainedAudioFocus = false
        }
    }

    /**
     * Focus changes are only logged; speech is not paused or stopped when focus is lost.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        Logg.d(TAG, "onAudioFocusChange: " + focusChange)
    }

    companion object {
        private var TAG = TextToSpeechService::class.java.simpleName

        /**
         * Option sets shared by every speak call: music stream at full engine volume. speak also
         * writes the current utterance id into both before each call.
         */
        private val ttsOptions = Bundle()
        private val localeMapper = LocaleMapper()
        private val ttsOptionsLegacy = HashMap<String, String>()

        init {
            ttsOptions.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
            ttsOptions.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
            ttsOptionsLegacy.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "" + AudioManager.STREAM_MUSIC)
            ttsOptionsLegacy.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "" + 1.0f)
        }
        /**
         * Each helper builds the matching intent and delivers it through start, so the actual work
         * runs in onStartCommand.
         */
        fun configure(applicationContext: Context) {
            Logg.d(TAG, "sending config intent")
            val configIntent = TextToSpeechIntents.ConfigRequest.create(applicationContext)
            start(applicationContext, configIntent)
        }

        /**
         * On Android O and later startForegroundService lets the service start while the app is in
         * the background. The moveToForeground call at the top of onStartCommand answers that
         * start.
         */
        private fun start(applicationContext: Context, intent: Intent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(intent)
            } else {
                applicationContext.startService(intent)
            }
        }

        fun talk(applicationContext: Context, message: String, timeOfMessage: Long) {
            Logg.d(TAG, "sending talk intent")
            val talkIntent = TextToSpeechIntents.Talk.create(applicationContext, message, timeOfMessage)
            start(applicationContext, talkIntent)
        }

        fun resume(applicationContext: Context) {
            Logg.d(TAG, "sending resume intent")
            val resumeIntent = TextToSpeechIntents.Resume.create(applicationContext)
            start(applicationContext, resumeIntent)
        }

        fun halt(applicationContext: Context) {
            Logg.d(TAG, "sending halt intent")
            val haltIntent = TextToSpeechIntents.Halt.create(applicationContext)
            start(applicationContext, haltIntent)
        }

        fun clearQueue(applicationContext: Context) {
            Logg.d(TAG, "sending clearQueue intent")
            val clearQueueIntent = TextToSpeechIntents.ClearQueue.create(applicationContext)
            start(applicationContext, clearQueueIntent)
        }

        private fun convertInvalidAndroidTtsLocaleToProperLocale(locale: Locale): Locale {
            // Android returns some Locale settings that are misformated, such as 'fil-PHL' which should actually be 'fil_PH' (fil == ISO 639-2 language code,  PH == ISO 3166 country code)
            // Therefore convert to 'pure' Locale values
            val twoLetterLangCode = localeMapper.twoLetterFromThreeLetterLanguageCode(locale.language)
            val twoLetterCountryCode = localeMapper.twoLetterFromThreeLetterCountryCode(locale.country)
            // A component without a mapped value becomes an empty string, so an unmapped language
            // gives a locale with an empty language. The variant is copied unchanged.
            return Locale(if (twoLetterLangCode.hasValue()) twoLetterLangCode.value() else "",
                    if (twoLetterCountryCode.hasValue()) twoLetterCountryCode.value() else "", if (locale.variant != null) locale.variant else "")
        }
    }
}
