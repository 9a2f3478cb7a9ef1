/*
 * Checks with the server whether the local session is still valid when the app returns to the
 * foreground, throttled to once per five minutes and skipped while music is active. The network
 * call runs on the IO dispatcher inside the caller's scope, and the result is handled on the main
 * looper. An Invalid result logs out and opens the login screen at once, or waits on a music
 * controller listener until playback is no longer active.
 */
package com.example.media

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Foreground session expiry check: at most every 5 minutes, and not while music is active.
 */
object SessionGuard {
    const val EXTRA_SESSION_EXPIRED = "session_expired"
    private const val minIntervalMs = 5L * 60L * 1000L

    private val lastCheckAtMs = AtomicLong(0L)
    private var validateJob: Job? = null
    private var pendingSessionExpired = false
    private var lastExpiredApp: WeakReference<Context>? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs on music controller updates; once an expiry is pending and music is no longer active,
     * it unregisters itself and expires the session with the weakly held context, doing nothing if
     * that context is gone.
     */
    private val sessionExpiredOnStopListener: () -> Unit = {
        if (pendingSessionExpired && !MusicPlayerController.isActive()) {
            pendingSessionExpired = false
            MusicPlayerController.removeListener(sessionExpiredOnStopListener)
            lastExpiredApp?.get()?.let { handleSessionExpired(it) }
        }
    }

    fun cancelBackgroundValidation() {
        validateJob?.cancel()
        validateJob = null
    }

    /**
     * Validates the session with the server when the app returns to the foreground.
     */
    fun onAppForeground(app: Context, scope: CoroutineScope) {
        if (!AuthRepository.hasLocalSession()) return
        if (MusicPlayerController.isActive()) return

        val now = System.currentTimeMillis()
        if (now - lastCheckAtMs.get() < minIntervalMs) return
        // The time is stored before the request, so a check that fails or returns NetworkError
        // still blocks another one for five minutes.
        lastCheckAtMs.set(now)

        validateJob?.cancel()
        validateJob = scope.launch {
            when (withContext(Dispatchers.IO) { AuthRepository.validateSessionRemote() }) {
                SessionValidationResult.Invalid -> {
                    mainHandler.post {
                        // Playback is checked again here because it may have started while the
                        // request was in flight.
                        if (MusicPlayerController.isPlaybackOngoing() || MusicPlayerController.isActive()) {
                            deferSessionExpiredUntilMusicStops(app.applicationContext)
                        } else {
                            handleSessionExpired(app)
                        }
                    }
                }
                else -> Unit
            }
        }
    }

    private fun deferSessionExpiredUntilMusicStops(appContext: Context) {
        pendingSessionExpired = true
        lastExpiredApp = WeakReference(appContext)
        MusicPlayerController.addListener(sessionExpiredOnStopListener)
    }

    private fun handleSessionExpired(app: Context) {
        // Clearing the pending flag and the listener first stops a deferred expiry from firing
        // again after this one.
        pendingSessionExpired = false
        MusicPlayerController.removeListener(sessionExpiredOnStopListener)
        AuthRepository.logoutLocal()
        // Stop and release failures are ignored so the toast and the login screen still appear.
        try {
            MusicPlayerController.stop()
        } catch (_: Exception) {
        }
        try {
            MusicPlayerController.release()
        } catch (_: Exception) {
        }
        Toast.makeText(app, R.string.session_expired_message, Toast.LENGTH_LONG).show()
        app.startActivity(
            Intent(app, LoginActivity::class.java).apply {
                // NEW_TASK is needed because app may not be an Activity context.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra(EXTRA_SESSION_EXPIRED, true)
            }
        )
    }
}
