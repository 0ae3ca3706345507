/*
 * Binds to TextToSpeechService and hands its binder, cast to TextToSpeechEnvironment, to the
 * single callback given at bind time. The expected order is bind, then onServiceConnected
 * delivering the environment, then unbind. Only the most recent callback is kept, and unbind or a
 * disconnect replaces it with a no-op.
 */
package com.britetix.assist.tts.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import com.britetix.assist.diagnostics.Logg
import com.britetix.assist.tts.TextToSpeechEnvironment

class TtsServiceConnection : ServiceConnection {
    private var textToSpeechEnvironment: TextToSpeechEnvironment? = null
    private var onBoundCallback: ((TextToSpeechEnvironment?) -> Unit) = {}
    /**
     * Holds the result of bindService, which decides whether unbind may call unbindService.
     */
    private var isBound = false

    fun bind(context: Context, onBoundCallback: (TextToSpeechEnvironment?) -> Unit) {
        Logg.d(TAG, "bind")
        this.onBoundCallback = onBoundCallback
        // BIND_AUTO_CREATE creates the service if it is not already running.
        isBound = context.bindService(
            Intent(context, TextToSpeechService::class.java),
            this,
            Context.BIND_AUTO_CREATE
        )
    }

    fun unbind(context: Context) {
        Logg.d(TAG, "unbind")
        onBoundCallback = {}
        // unbindService is called whenever bindService succeeded, whether or not a binder arrived.
        if (isBound) {
            context.unbindService(this)
            isBound = false
        }
        textToSpeechEnvironment = null
    }

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        Logg.d(TAG, "onServiceConnected")
        // The safe cast gives null when the binder is another type, and the callback then receives
        // null.
        textToSpeechEnvironment = binder as? TextToSpeechEnvironment
        onBoundCallback.invoke(textToSpeechEnvironment)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        Logg.d(TAG, "onServiceDisonnected")
        // After a disconnect, a later reconnect by the system reaches only the no-op callback.
        onBoundCallback = {}
        textToSpeechEnvironment = null
    }

    companion object {
        private const val TAG = "TtsServiceConnection"
    }
}
