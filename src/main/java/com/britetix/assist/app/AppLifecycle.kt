/*
 * Tracks the whole process moving between started and stopped via ProcessLifecycleOwner and
 * forwards each change to registered callbacks as FOREGROUND or BACKGROUND. Registration with the
 * process lifecycle happens in init, on first access of the object, so callbacks see no events
 * before something touches AppLifecycle. isInForeground reads the current state directly instead
 * of relying on callbacks.
 */
package com.britetix.assist.app

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * The AppLifecycle provides foreground/background state changes for the app
 *
 * To react to changes add an observer function via [AppLifecycle.addObserver]
 */
object AppLifecycle : LifecycleObserver {
    enum class State {
        FOREGROUND, BACKGROUND
    }

    /**
     * A set, so registering the same function reference twice stores it once and one
     * removeObserver drops it.
     */
    private val observers = mutableSetOf<((AppLifecycle.State) -> Unit)>()

    init {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(this)
    }

    @JvmStatic
    fun isInForeground(): Boolean {
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // Either STARTED or RESUMED counts as foreground.
        return lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }

    fun addObserver(observer: ((AppLifecycle.State) -> Unit)) {
        observers.add(observer)
    }

    fun removeObserver(observer: ((AppLifecycle.State) -> Unit)) {
        observers.remove(observer)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onApplicationStarted() {
        for (observer in observers)
            observer.invoke(State.FOREGROUND)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onApplicationStopped() {
        for (observer in observers)
            observer.invoke(State.BACKGROUND)
    }
}
