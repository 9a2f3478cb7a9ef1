package com.example.media

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Centrale UI-verversing voor het afspelen: spelerbalken en tracklijsten die nu zichtbaar zijn.
 */
object MusicPlaybackUi {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val barListeners = CopyOnWriteArraySet<() -> Unit>()
    private val trackAdapters = CopyOnWriteArraySet<MusicTrackListAdapter>()

    fun registerBarListener(listener: () -> Unit) {
        barListeners.add(listener)
    }

    fun unregisterBarListener(listener: () -> Unit) {
        barListeners.remove(listener)
    }

    fun registerTrackAdapter(adapter: MusicTrackListAdapter) {
        trackAdapters.add(adapter)
    }

    fun unregisterTrackAdapter(adapter: MusicTrackListAdapter) {
        trackAdapters.remove(adapter)
    }

    /** Safe from any thread: the refresh is posted to the main thread. */
    fun scheduleRefresh() {
        mainHandler.post {
            barListeners.forEach { it() }
            trackAdapters.forEach { it.refreshPlayingIndicators() }
        }
    }
}
