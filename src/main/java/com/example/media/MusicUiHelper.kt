/*
 * Ties an activity's music player bar to MusicPlayerController and MusicPlaybackUi. bindPlayerBar
 * finds the bar's views, hooks the buttons and slider to controller calls, and registers a
 * listener so each playback change runs updateBar. While a track is active, updateBar shows the
 * bar, starts a main-thread loop that refreshes the slider and time labels every 500 ms, and pads
 * the lists by the dock height. Otherwise it hides the bar, stops the loop and clears the padding.
 * The returned Handle stops the loop and unregisters the listener, which otherwise keeps a
 * reference to the activity.
 */
package com.example.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.google.android.material.slider.Slider

object MusicUiHelper {
    private const val TAG = "MusicUiHelper"

    /**
     * Fixed size tells the RecyclerView that adapter changes don't alter its own size.
     */
    fun tuneTrackList(recycler: RecyclerView) {
        recycler.setHasFixedSize(true)
        (recycler.itemAnimator as? SimpleItemAnimator)?.let {
            it.supportsChangeAnimations = false
        }
    }

    /**
     * Returns null when the layout has no bar root; every other view may be null and each use
     * checks it.
     */
    fun bindPlayerBar(activity: AppCompatActivity): Handle? {
        val root = activity.findViewById<View>(R.id.music_player_bar_root) ?: return null
        val nowPlaying = activity.findViewById<TextView>(R.id.music_now_playing)
        val nowArtist = activity.findViewById<TextView>(R.id.music_now_artist)
        val playPause = activity.findViewById<ImageButton>(R.id.music_play_pause)
        val prev = activity.findViewById<ImageButton>(R.id.music_prev)
        val next = activity.findViewById<ImageButton>(R.id.music_next)
        val stop = activity.findViewById<ImageButton>(R.id.music_stop)
        val repeat = activity.findViewById<ImageButton>(R.id.music_repeat)
        val progress = activity.findViewById<Slider>(R.id.music_progress)
        val timeElapsed = activity.findViewById<TextView>(R.id.music_time_elapsed)
        val timeDuration = activity.findViewById<TextView>(R.id.music_time_duration)
        // Main looper, so the ticks and Handle.update work run on the UI thread.
        val handler = Handler(Looper.getMainLooper())
        // These locals are shared by the nested functions and listeners below, and they live as
        // long as those closures do.
        var userSeeking = false
        var progressTickRunning = false
        // Zero for the duration and -1 for the padding mean nothing has been applied yet, so the
        // next active update sets the range and padding again.
        var lastDurationSec = 0f
        var lastListPadding = -1

        fun updateProgressUi() {
            if (activity.isFinishing || activity.isDestroyed) return
            val durationMs = MusicPlayerController.durationMs()
            val positionMs = MusicPlayerController.positionMs()
            try {
                if (durationMs > 0 && progress != null) {
                    // Duration is kept within 1 s to 24 h, so a 250 ms clip still gets valueTo 1f,
                    // above valueFrom.
                    val durSec = (durationMs / 1000f).coerceIn(1f, 86400f)
                    // Position is clamped into the slider's range below because Slider rejects a
                    // value outside valueFrom..valueTo.
                    val posSec = positionMs / 1000f
                    // The range is reset only when the duration moves by more than half a second,
                    // so a value going from 180.0 to 180.2 keeps the current range.
                    if (kotlin.math.abs(durSec - lastDurationSec) > 0.5f) {
                        progress.valueFrom = 0f
                        progress.valueTo = durSec
                        lastDurationSec = durSec
                    }
                    // While the user drags, the thumb is left where the finger put it.
                    if (!userSeeking) {
                        progress.value = posSec.coerceIn(0f, progress.valueTo)
                    }
                } else {
                    // With no duration, the slider shows a 0..100 range with the thumb at 0, and
                    // the stored duration is cleared so a later real duration sets the range
                    // again.
                    lastDurationSec = 0f
                    progress?.valueFrom = 0f
                    progress?.valueTo = 100f
                    progress?.value = 0f
                }
            } catch (e: Exception) {
                // A slider failure is only logged, and the time labels below are still updated.
                Log.w(TAG, "Slider update mislukt", e)
            }
            timeElapsed?.text = formatMs(positionMs)
            timeDuration?.text = formatMs(durationMs)
        }

        val progressRunnable = object : Runnable {
            override fun run() {
                // Once the flag is cleared, the loop ends without posting itself again.
                if (!progressTickRunning) return
                if (!userSeeking && MusicPlayerController.isActive()) {
                    updateProgressUi()
                }
                // It posts again even while paused or seeking; only the UI refresh is skipped.
                handler.postDelayed(this, 500L)
            }
        }

        fun startProgressTicks() {
            // Guard so repeated updateBar calls don't start a second loop in parallel.
            if (progressTickRunning) return
            progressTickRunning = true
            handler.post(progressRunnable)
        }

        fun stopProgressTicks() {
            progressTickRunning = false
            handler.removeCallbacks(progressRunnable)
        }

        if (progress != null) {
            progress.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {
                    userSeeking = true
                }

                override fun onStopTrackingTouch(slider: Slider) {
                    userSeeking = false
                    // Seeks only on release, turning seconds into ms, so 65.5f becomes 65500.
                    MusicPlayerController.seekTo((slider.value * 1000f).toLong())
                }
            })
        }

        fun updateBar() {
            if (activity.isFinishing || activity.isDestroyed) return
            val track = MusicPlayerController.currentTrack()
            // The bar shows only when a track exists and the controller reports it is active.
            val active = track != null && MusicPlayerController.isActive()
            if (active && track != null) {
                root.visibility = View.VISIBLE
                nowPlaying?.text = track.title
                // Selecting the title lets it scroll if the view is set up as a marquee.
                nowPlaying?.isSelected = true
                nowArtist?.text = track.artist
                // A null player falls through to the play icon.
                val player = MusicPlayerController.ensurePlayer(activity)
                playPause?.setImageResource(
                    if (player?.isPlaying == true) android.R.drawable.ic_media_pause
                    else android.R.drawable.ic_media_play
                )
                updateRepeatButton(activity, repeat)
                updateProgressUi()
                startProgressTicks()
                val dockHeight = activity.resources.getDimensionPixelSize(R.dimen.music_player_dock_height)
                // Padding is applied again only when the dock height differs from the last one
                // applied.
                if (lastListPadding != dockHeight) {
                    lastListPadding = dockHeight
                    applyListBottomPadding(activity, dockHeight)
                }
            } else {
                root.visibility = View.GONE
                stopProgressTicks()
                lastDurationSec = 0f
                // Setting -1 makes the next active update apply the dock padding again.
                lastListPadding = -1
                applyListBottomPadding(activity, 0)
            }
        }

        // Same instance for register and unregister, so the listener can be removed again.
        val barListener: () -> Unit = { updateBar() }
        // The listener captures the activity until it is unregistered through the Handle.
        MusicPlaybackUi.registerBarListener(barListener)
        playPause?.setOnClickListener { MusicPlayerController.togglePlayPause() }
        prev?.setOnClickListener { MusicPlayerController.playPrevious() }
        next?.setOnClickListener { MusicPlayerController.playNext() }
        stop?.setOnClickListener { MusicPlayerController.stop() }
        repeat?.setOnClickListener {
            MusicPlayerController.cycleRepeatMode()
            // The icon is refreshed at once, so it doesn't wait for a listener call.
            updateRepeatButton(activity, repeat)
        }

        // First sync, so the bar matches the current playback state as soon as it is bound.
        updateBar()

        // update posts to the main handler, so it may be called from any thread and runs after the
        // work already queued.
        return Handle(
            refresh = { handler.post { updateBar() } },
            removeListener = {
                MusicPlaybackUi.unregisterBarListener(barListener)
            },
            stopProgressTicks = ::stopProgressTicks,
        )
    }

    /**
     * OFF shows a muted repeat icon, ONE an accented repeat-one icon and ALL an accented repeat
     * icon.
     */
    private fun updateRepeatButton(activity: AppCompatActivity, repeat: ImageButton?) {
        if (repeat == null) return
        val accent = ContextCompat.getColor(activity, R.color.streaming_red)
        val muted = ContextCompat.getColor(activity, R.color.streaming_text_muted)
        when (MusicPlayerController.repeatMode) {
            MusicPlayerController.RepeatMode.OFF -> {
                repeat.setImageResource(R.drawable.ic_repeat)
                repeat.setColorFilter(muted)
            }
            MusicPlayerController.RepeatMode.ONE -> {
                repeat.setImageResource(R.drawable.ic_repeat_one)
                repeat.setColorFilter(accent)
            }
            MusicPlayerController.RepeatMode.ALL -> {
                repeat.setImageResource(R.drawable.ic_repeat)
                repeat.setColorFilter(accent)
            }
        }
    }

    private fun formatMs(ms: Long): String {
        // Zero or negative gives 0:00. For 125000 ms, the 125 s become "2:05". Minutes never roll
        // into hours, so 3725000 ms gives "62:05".
        if (ms <= 0) return "0:00"
        val totalSec = ms / 1000
        val m = totalSec / 60
        val s = totalSec % 60
        return String.format("%d:%02d", m, s)
    }

    /**
     * Lists that make room for the bar; ids not present in the current layout are skipped.
     */
    private val listIds = intArrayOf(
        R.id.music_category_list,
        R.id.music_artist_list,
        R.id.music_track_list,
        R.id.music_favorites_list,
        R.id.music_playlist_track_list,
        R.id.music_playlist_recycler,
    )

    private val scrollIds = intArrayOf(R.id.music_browse_scroll)

    /**
     * Only the bottom padding changes; left, top and right are kept as they are.
     */
    private fun applyListBottomPadding(activity: AppCompatActivity, extraPx: Int) {
        if (activity.isFinishing || activity.isDestroyed) return
        for (id in listIds) {
            activity.findViewById<RecyclerView>(id)?.let { list ->
                list.setPadding(list.paddingLeft, list.paddingTop, list.paddingRight, extraPx)
            }
        }
        for (id in scrollIds) {
            activity.findViewById<View>(id)?.let { v ->
                v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, extraPx)
            }
        }
    }

    class Handle(
        private val refresh: () -> Unit,
        private val removeListener: () -> Unit,
        private val stopProgressTicks: () -> Unit,
    ) {
        fun update() {
            refresh()
        }

        /**
         * Stops the loop before unregistering; it neither hides the bar nor resets the list
         * padding.
         */
        fun detach() {
            stopProgressTicks()
            removeListener()
        }
    }
}
