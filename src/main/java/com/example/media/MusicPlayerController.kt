/*
 * Keeps one process-wide play queue of MusicTrack items and drives the app's shared ExoPlayer from
 * it, turning each track into a MediaItem with title, artist and album metadata. Public calls
 * store the application context in lastContext and send player work through runOnMain, so
 * ExoPlayer is touched on the main thread. A Player.Listener, attached once through ensurePlayer,
 * feeds player changes back into currentIndex, shuffleEnabled and the retry counters. Each state
 * change ends in notifyListeners, which runs the registered callbacks on the main thread and asks
 * MusicPlaybackUi to refresh. Most controls do nothing until setQueue or ensurePlayer has stored a
 * context.
 */
package com.example.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Bridge tussen UI en ExoPlayer op MediaApp.musicPlayer.
 * Alle player-aanroepen lopen via de main-thread.
 */
object MusicPlayerController {
    /**
     * Mapped one-to-one onto the Player.REPEAT_MODE constants in applyPlayerModes; cycleRepeatMode
     * steps OFF to ALL to ONE and back to OFF.
     */
    enum class RepeatMode { OFF, ALL, ONE }

    /**
     * Retry budget. The count resets on STATE_READY, in setQueue and in performStop, so counts 0,
     * 1 and 2 allow a retry and the third retry in a row without a ready state is the last.
     */
    private const val MAX_STREAM_RETRIES = 3

    /**
     * The order handed to the player; when setQueue shuffles, this list itself is shuffled. It is
     * always replaced as a whole, never edited in place.
     */
    private var queue: List<MusicTrack> = emptyList()
    /**
     * Index into queue of the playing item; taken from the player only when that index lies inside
     * queue.indices.
     */
    var currentIndex = 0
        private set
    /**
     * Copy-on-write, so callbacks can be added or removed while a notification is running; adding
     * the same lambda twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Prevents adding the Player.Listener twice; reset only when performStop releases the player,
     * so the next player gets its own listener.
     */
    private var playerListenerAttached = false
    /**
     * Set by setQueue and ensurePlayer and cleared only on release; controls that read it return
     * early while it is null.
     */
    private var lastContext: Context? = null
    private var streamRetryCount = 0
    /**
     * Wall-clock time of the last retry; shouldRetryStream refuses another retry within 400 ms of
     * it.
     */
    private var lastStreamRetryAtMs = 0L

    var shuffleEnabled: Boolean = false
        private set
    var repeatMode: RepeatMode = RepeatMode.OFF
        private set
    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    /**
     * The snapshot keeps listeners added or removed during delivery out of this round. Off the
     * main thread the calls are posted, while the UI refresh request is made at once on the
     * calling thread.
     */
    private fun notifyListeners() {
        val snapshot = listeners.toList()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            snapshot.forEach { safeInvokeListener(it) }
        } else {
            mainHandler.post { snapshot.forEach { safeInvokeListener(it) } }
        }
        MusicPlaybackUi.scheduleRefresh()
    }

    /**
     * A throwing listener is logged and skipped, so the rest of the snapshot still runs.
     */
    private fun safeInvokeListener(listener: () -> Unit) {
        try {
            listener()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Listener mislukt", e)
        }
    }

    /**
     * Runs inline on the main looper, otherwise posts; from a background thread the caller returns
     * before the block has run.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    /**
     * Null when the application is not MediaApp or when reading musicPlayer throws; every caller
     * treats null as "do nothing".
     */
    private fun player(context: Context): ExoPlayer? {
        val app = context.applicationContext as? MediaApp ?: return null
        return try {
            app.musicPlayer
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Player niet beschikbaar", e)
            null
        }
    }

    private fun attachPlayerListener(exo: ExoPlayer) {
        if (playerListenerAttached) return
        playerListenerAttached = true
        exo.addListener(
                object : Player.Listener {
                    // READY also resets the retry count, so a stream that recovers gets a fresh
                    // retry budget. BUFFERING sends no notification.
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                streamRetryCount = 0
                                notifyListeners()
                            }
                            Player.STATE_ENDED,
                            Player.STATE_IDLE -> notifyListeners()
                        }
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        notifyListeners()
                    }

                    // Keeps currentIndex in step with advances the player makes on its own, such
                    // as reaching the end of a track.
                    override fun onMediaItemTransition(
                            mediaItem: MediaItem?,
                            reason: Int
                    ) {
                        syncCurrentIndexFromPlayer(exo)
                        notifyListeners()
                    }

                    override fun onShuffleModeEnabledChanged(shuffle: Boolean) {
                        shuffleEnabled = shuffle
                        notifyListeners()
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        Log.w(
                                TAG,
                                "Playback error code=${error.errorCode}: ${error.message}",
                                error
                        )
                        // Retrying needs a context; before any setQueue or after release the error
                        // is only logged and listeners are notified.
                        val ctx = lastContext
                        if (ctx != null && shouldRetryStream(error)) {
                            // No toast in this case; retryCurrentStream notifies listeners itself.
                            retryCurrentStream(ctx, preservePosition = true)
                            return
                        }
                        if (ctx != null) {
                            mainHandler.post {
                                // Prefers the cause's message, then the exception's own message,
                                // and falls back to the string resource only when both are null.
                                val detail = error.cause?.message ?: error.message
                                        ?: ctx.getString(R.string.music_playback_error)
                                Toast.makeText(
                                                ctx,
                                                detail,
                                                Toast.LENGTH_LONG
                                        )
                                        .show()
                            }
                        }
                        notifyListeners()
                    }
                }
        )
    }

    internal fun ensurePlayer(context: Context): ExoPlayer? {
        // Stored even when no player is found, so later controls can look the player up again.
        lastContext = context.applicationContext
        val exo = player(context) ?: return null
        attachPlayerListener(exo)
        return exo
    }

    private fun syncCurrentIndexFromPlayer(exo: ExoPlayer) {
        val idx = exo.currentMediaItemIndex
        // An index outside queue leaves currentIndex unchanged.
        if (idx in queue.indices) currentIndex = idx
    }

    /**
     * Copies the controller's repeat and shuffle state onto the player; used before loading items
     * in setQueue and after each repeat change.
     */
    private fun applyPlayerModes(exo: ExoPlayer) {
        exo.repeatMode = when (repeatMode) {
            RepeatMode.OFF -> Player.REPEAT_MODE_OFF
            RepeatMode.ALL -> Player.REPEAT_MODE_ALL
            RepeatMode.ONE -> Player.REPEAT_MODE_ONE
        }
        exo.shuffleModeEnabled = shuffleEnabled
    }

    private fun trackToMediaItem(track: MusicTrack): MediaItem {
        val metadata =
                MediaMetadata.Builder()
                        .setTitle(track.title)
                        .setArtist(track.artist)
                        .setAlbumTitle(track.album)
                        .build()
        // Media id is the track id as text and the URI is streamUrl, so rebuilding an item after
        // withCurrentSession picks up the track's new URL.
        return MediaItem.Builder()
                .setUri(track.streamUrl)
                .setMediaId(track.id.toString())
                .setMediaMetadata(metadata)
                .build()
    }

    /**
     * True while any queue is loaded, paused or not.
     */
    fun isActive(): Boolean = queue.isNotEmpty()

    fun isPlaybackOngoing(): Boolean {
        if (queue.isEmpty()) return false
        // With no context or no player, a non-empty queue counts as ongoing; buffering counts as
        // ongoing too.
        val ctx = lastContext ?: return true
        val exo = player(ctx) ?: return true
        return exo.isPlaying || exo.playbackState == Player.STATE_BUFFERING
    }

    fun positionMs(): Long {
        val ctx = lastContext ?: return 0L
        // Zero without a context or player; sanitizeMs also turns negative values and C.TIME_UNSET
        // into 0.
        return sanitizeMs(player(ctx)?.currentPosition ?: 0L)
    }

    fun durationMs(): Long {
        val ctx = lastContext ?: return 0L
        return sanitizeMs(player(ctx)?.duration ?: 0L)
    }

    fun seekTo(positionMs: Long) {
        val ctx = lastContext ?: return
        runOnMain {
            player(ctx)?.seekTo(positionMs.coerceAtLeast(0L))
            notifyListeners()
        }
    }

    /**
     * Vervangt de queue en start afspelen vanaf [startIndex].
     */
    fun setQueue(
            tracks: List<MusicTrack>,
            startIndex: Int = 0,
            context: Context,
            shuffle: Boolean = false
    ) {
        // An empty list is ignored, so the current queue and playback stay as they were.
        if (tracks.isEmpty()) return
        lastContext = context.applicationContext
        SessionGuard.cancelBackgroundValidation()
        // Each track goes through MusicStreamUrls.withCurrentSession before any shuffling.
        val current = tracks.map { MusicStreamUrls.withCurrentSession(it) }
        // Shuffling is done here on the list, so startIndex picks a position in the shuffled
        // order, not in tracks.
        val list = if (shuffle) current.shuffled() else current
        queue = list
        shuffleEnabled = shuffle
        // Clamped into the list: startIndex 7 with 5 tracks gives 4, and -1 gives 0.
        currentIndex = startIndex.coerceIn(0, list.lastIndex)

        // The fields above are set synchronously, so currentTrack() already returns the new track
        // before this block runs.
        runOnMain {
            NotificationPermission.ensureForMusic(context)
            MusicPlaybackService.start(context)
            // Without a player the new queue stays set but nothing plays.
            val exo = ensurePlayer(context) ?: return@runOnMain
            applyPlayerModes(exo)
            streamRetryCount = 0
            val items = list.map { trackToMediaItem(it) }
            // All items are loaded at once, starting at currentIndex from 0 ms, so the player's
            // own next and previous cover the rest of the queue.
            exo.setMediaItems(items, currentIndex, 0L)
            exo.prepare()
            exo.play()
            notifyListeners()
        }
    }

    fun playAll(tracks: List<MusicTrack>, context: Context) {
        shuffleEnabled = false
        setQueue(tracks, startIndex = 0, context, shuffle = false)
    }

    fun playShuffled(tracks: List<MusicTrack>, context: Context) {
        setQueue(tracks, startIndex = 0, context, shuffle = true)
    }

    fun currentTrack(): MusicTrack? = queue.getOrNull(currentIndex)

    fun playNext() {
        val ctx = lastContext ?: return
        runOnMain {
            val exo = player(ctx) ?: return@runOnMain
            if (queue.isEmpty()) return@runOnMain
            // hasNextMediaItem follows the player's own repeat and shuffle order; the ALL branch
            // wraps to index 0 when the player reports no next item.
            if (exo.hasNextMediaItem()) {
                exo.seekToNextMediaItem()
                exo.play()
                syncCurrentIndexFromPlayer(exo)
            } else if (repeatMode == RepeatMode.ALL) {
                exo.seekTo(0, 0L)
                exo.play()
                currentIndex = 0
            }
            notifyListeners()
        }
    }

    fun playPrevious() {
        if (queue.isEmpty()) return
        val ctx = lastContext ?: return
        runOnMain {
            val exo = player(ctx) ?: return@runOnMain
            // More than 3 s into a track, previous restarts it instead: at 3 001 ms it seeks to 0,
            // at 3 000 ms it moves back one item.
            if (exo.currentPosition > 3_000L) {
                exo.seekTo(0L)
                notifyListeners()
                return@runOnMain
            }
            if (exo.hasPreviousMediaItem()) {
                exo.seekToPreviousMediaItem()
                exo.play()
                syncCurrentIndexFromPlayer(exo)
            } else if (repeatMode == RepeatMode.ALL) {
                // With repeat ALL and no previous item, it wraps to the last queue index.
                val last = queue.lastIndex
                exo.seekTo(last, 0L)
                exo.play()
                currentIndex = last
            }
            notifyListeners()
        }
    }

    fun togglePlayPause() {
        val ctx = lastContext ?: return
        runOnMain {
            val exo = player(ctx) ?: return@runOnMain
            // Listeners are not notified here; onIsPlayingChanged of the attached player listener
            // does that.
            if (exo.isPlaying) exo.pause() else exo.play()
        }
    }

    /**
     * The new mode is stored and returned at once, while pushing it to the player may be posted to
     * the main thread.
     */
    fun cycleRepeatMode(): RepeatMode {
        repeatMode =
                when (repeatMode) {
                    RepeatMode.OFF -> RepeatMode.ALL
                    RepeatMode.ALL -> RepeatMode.ONE
                    RepeatMode.ONE -> RepeatMode.OFF
                }
        lastContext?.let { ctx ->
            runOnMain {
                player(ctx)?.let { applyPlayerModes(it) }
            }
        }
        notifyListeners()
        return repeatMode
    }

    fun toggleShuffle(): Boolean {
        val ctx = lastContext ?: return shuffleEnabled
        runOnMain {
            val exo = player(ctx) ?: return@runOnMain
            // The new state is read from the player, not from shuffleEnabled.
            shuffleEnabled = !exo.shuffleModeEnabled
            exo.shuffleModeEnabled = shuffleEnabled
            syncCurrentIndexFromPlayer(exo)
            notifyListeners()
        }
        return shuffleEnabled
    }

    /** Stopt afspelen en de service, en wist de queue; de player blijft bestaan. */
    fun stop() {
        val ctx = lastContext
        // The context is read before posting, so the stop uses it even if lastContext is cleared
        // in the meantime.
        runOnMain { performStop(ctx, stopService = true, releasePlayer = false) }
    }

    /** Stopt direct op de main-thread en geeft de player vrij. */
    fun stopImmediately(context: Context) {
        // Uses the given context instead of lastContext, so it also works when no queue was ever
        // set.
        val app = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            performStop(app, stopService = true, releasePlayer = true)
        } else {
            mainHandler.post {
                performStop(app, stopService = true, releasePlayer = true)
            }
        }
    }

    /**
     * With a null context only the in-memory state is reset and listeners notified; player and
     * service are left alone.
     */
    private fun performStop(
        context: Context?,
        stopService: Boolean,
        releasePlayer: Boolean = false,
    ) {
        context?.let { ctx ->
            try {
                val exo = player(ctx)
                if (exo != null) {
                    exo.stop()
                    exo.clearMediaItems()
                }
            } catch (_: Exception) {
            }
            if (stopService) {
                MusicPlaybackService.stop(ctx)
            }
            if (releasePlayer) {
                (ctx.applicationContext as? MediaApp)?.releaseMusicSession()
                // Cleared with the release, so the next ensurePlayer attaches a listener to the
                // new player and controls stay inert until a context is stored again.
                playerListenerAttached = false
                lastContext = null
            }
        }
        // This reset runs even with a null context; repeatMode is kept here and only release()
        // resets it.
        queue = emptyList()
        currentIndex = 0
        shuffleEnabled = false
        streamRetryCount = 0
        notifyListeners()
    }

    /** Stopt en geeft de player volledig vrij; repeat-modus gaat terug naar OFF. */
    fun release() {
        val ctx = lastContext
        runOnMain {
            performStop(ctx, stopService = true, releasePlayer = true)
            // Set after performStop, so listeners notified inside performStop still see the old
            // mode.
            repeatMode = RepeatMode.OFF
        }
    }

    /**
     * Needs fewer than MAX_STREAM_RETRIES retries so far and at least 400 ms since the last one.
     * IO, HTTP status and container parsing codes then qualify; any other code qualifies only when
     * its cause is an IOException.
     */
    private fun shouldRetryStream(error: PlaybackException): Boolean {
        if (streamRetryCount >= MAX_STREAM_RETRIES) return false
        if (System.currentTimeMillis() - lastStreamRetryAtMs < 400L) return false
        return when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
            PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            -> true
            else -> error.cause is IOException
        }
    }

    private fun retryCurrentStream(context: Context, preservePosition: Boolean) {
        // With an empty queue or no player nothing happens, and onPlayerError shows no toast for
        // this error.
        val track = currentTrack() ?: return
        val exo = ensurePlayer(context) ?: return
        // Counter and time are updated before reloading, so an error raised during the new prepare
        // is already limited by shouldRetryStream.
        streamRetryCount++
        lastStreamRetryAtMs = System.currentTimeMillis()
        val positionMs = if (preservePosition) {
            exo.currentPosition.coerceAtLeast(0L)
        } else {
            0L
        }
        // Only the current track gets a new value from withCurrentSession; the others keep theirs.
        val fresh = MusicStreamUrls.withCurrentSession(track)
        val idx = currentIndex
        val next = queue.toMutableList()
        if (idx in next.indices) next[idx] = fresh
        queue = next
        Log.i(TAG, "Stream opnieuw proberen (#$streamRetryCount) vanaf ${positionMs}ms")
        // The player is loaded with the whole queue again at this item, at the same position when
        // preservePosition is true, so playback resumes where the failed stream stopped and the
        // rest of the queue still follows.
        exo.setMediaItems(next.map { trackToMediaItem(it) }, idx, positionMs)
        exo.prepare()
        exo.play()
        MusicPlaybackService.start(context)
        notifyListeners()
    }

    private fun sanitizeMs(value: Long): Long {
        // An unknown duration, C.TIME_UNSET, becomes 0, while a value such as 184000 passes
        // through unchanged.
        if (value <= 0L || value == C.TIME_UNSET) return 0L
        return value
    }

    private const val TAG = "MusicPlayerController"
}
