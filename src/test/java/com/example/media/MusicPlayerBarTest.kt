/*
 * Robolectric tests for the music player bar: transport controls, repeat, seeking with the slider,
 * stop, the playback service's notification and retries after a failed stream. Both tests open an
 * artist screen whose three tracks stream from a local port and then log out locally, so the queue
 * keeps those URLs. The first test uses a server that accepts but never answers, so the player
 * stays buffering; the second uses a port that refuses connections. Player state is read from
 * `app.musicPlayer` and `MusicPlayerController`.
 */
package com.example.media

import android.app.Notification
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.media3.common.Player
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The player bar's controls on a playing queue, with the playback service and its notification. */
@RunWith(RobolectricTestRunner::class)
class MusicPlayerBarTest : MusicTestBase() {
    // A local socket that never answers: ExoPlayer keeps buffering instead of failing the stream.
    private val silentServer = ServerSocket(0)

    /**
     * Runs after each test, so the listening socket opened for that test is closed.
     */
    @After
    fun closeServer() = silentServer.close()

    /** Opens an artist whose three tracks stream from port [port] of this machine. */
    private fun artistStreamingFrom(port: Int): MusicArtistActivity {
        // Tracks 1 to 3 are named "Nummer 1" to "Nummer 3", and each streams from its own path on
        // `port`.
        backend.on("list_music_app") {
            ok("tracks", array(*(1..3).map { track(it, "Nummer $it").put("stream_url", "http://127.0.0.1:$port/$it.mp3") }.toTypedArray()))
        }
        val screen = start(MusicArtistActivity::class.java) { putExtra("artist", "Alpha") }
        // The adapter is set once the track list has loaded.
        TestBackend.awaitUntil { screen.findViewById<RecyclerView>(R.id.music_track_list).adapter != null }
        // Without a session the queue keeps the tracks' own stream URLs.
        AuthRepository.logoutLocal()
        return screen
    }

    @Test
    fun barControlsPlaybackAndStopEndsTheService() {
        val screen = artistStreamingFrom(silentServer.localPort)
        val bar = screen.findViewById<View>(R.id.music_player_bar_root)
        // The bar stays hidden until something plays.
        assertEquals(View.GONE, bar.visibility)
        // Each click idles the main looper, so the text and visibility checked next are already
        // updated.
        fun click(id: Int) = screen.findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        fun nowPlaying() = screen.findViewById<TextView>(R.id.music_now_playing).text.toString()

        click(R.id.music_artist_play_all)
        assertEquals(View.VISIBLE, bar.visibility)
        assertEquals("Nummer 1", nowPlaying())
        // Play-all starts the playback service; Robolectric only records the start.
        assertEquals(MusicPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The recorded start is not run, so the service is built and its start command is invoked
        // by hand to get its foreground notification.
        val service = Robolectric.buildService(MusicPlaybackService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Nummer 1", notification.extras.getString(Notification.EXTRA_TITLE))

        val player = app.musicPlayer
        click(R.id.music_next)
        // Next and previous move both the shown title and the player's index, checked together as
        // pairs.
        assertEquals("Nummer 2" to 1, nowPlaying() to player.currentMediaItemIndex)
        click(R.id.music_prev)
        assertEquals("Nummer 1" to 0, nowPlaying() to player.currentMediaItemIndex)
        // Paused directly on the player, so the button click has to turn `playWhenReady` back on.
        player.pause()
        click(R.id.music_play_pause)
        assertTrue(player.playWhenReady)
        // One tap from the default mode gives ALL in the controller and in the player.
        click(R.id.music_repeat)
        assertEquals(MusicPlayerController.RepeatMode.ALL, MusicPlayerController.repeatMode)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)

        // Lets 100 ms of main-looper time pass before the slider's size is read for the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val slider = screen.findViewById<Slider>(R.id.music_progress)
        // Touches at 60% of the slider's width, halfway down its height.
        val x = slider.width * 0.6f
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0))
        // The seek goes out on release; the bar then redraws (a stream of unknown length shows 0).
        val seekedMs = (slider.value * 1000f).toLong()
        assertTrue(seekedMs > 0)
        assertEquals(seekedMs, player.currentPosition)

        click(R.id.music_stop)
        assertFalse(MusicPlayerController.isActive())
        assertEquals(View.GONE, bar.visibility)
        // Stop also stops the playback service, which Robolectric records as a stopped service.
        assertEquals(MusicPlaybackService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroys the service built by hand above.
        service.destroy()
    }

    @Test
    fun aStreamThatFailsIsRetriedWithTheRestOfTheQueue() {
        // The socket is closed as soon as its port is read, so connections to that port are
        // refused.
        val screen = artistStreamingFrom(ServerSocket(0).use { it.localPort })
        screen.findViewById<View>(R.id.music_artist_play_all).performClick()

        // The refused connection is retried; the error stays once a failure is no longer retried.
        val player = app.musicPlayer
        // Waits for the error that stays once retrying ends.
        TestBackend.awaitPlayerReady(player, failing = true)
        // Retrying keeps all three tracks in the queue, and the current item is still the first.
        assertEquals(3, player.mediaItemCount)
        assertEquals("Nummer 1" to 0, MusicPlayerController.currentTrack()?.title to player.currentMediaItemIndex)
    }
}
