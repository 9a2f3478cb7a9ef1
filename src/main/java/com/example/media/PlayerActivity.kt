/*
 * Reads the title, stream URL, movie id, subtitle flag and live flag that the companion's start
 * puts on the intent, builds one media item from them and plays it in an ExoPlayer bound to the
 * on-screen player view. For a movie, onCreate seeks to the position PlaybackProgressStore holds
 * before calling prepare, and onPause writes the position and duration back. Saving only works
 * while the player field is set, so it must happen before onDestroy releases and clears it. onStop
 * only pauses the player. A playback error shows a toast and leaves the screen open.
 */
package com.example.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.android.material.appbar.MaterialToolbar

/**
 * Plays one stream URL with an ExoPlayer. A movie resumes from its stored position and saves its
 * position when the screen goes; a live stream has no resume.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * Null until onCreate builds the player and again after onDestroy releases it; savePosition
     * returns early while it is null.
     */
    private var player: ExoPlayer? = null
    /**
     * Stays 0 when the intent has no movie id extra, and any id of 0 or below turns off both the
     * subtitle and position saving.
     */
    private var movieId: Int = 0
    private var isLive: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_player)

        // Edge-to-edge draws content behind the system bars, so the root is padded by their
        // insets; the insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.player_root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.player_toolbar)
        // A missing title extra gives an empty toolbar title rather than null.
        toolbar.title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        movieId = intent.getIntExtra(EXTRA_MOVIE_ID, 0)
        isLive = intent.getBooleanExtra(EXTRA_IS_LIVE, false)
        // A missing URL extra becomes an empty string, so the media item is still built.
        val streamUrl = intent.getStringExtra(EXTRA_STREAM_URL).orEmpty()
        val hasSubtitle = intent.getBooleanExtra(EXTRA_HAS_SUBTITLE, false)

        val mediaItemBuilder = MediaItem.Builder().setUri(streamUrl)
        // A film's stream is an HLS playlist whose URL has no .m3u8; a live URL keeps the type its URL gives.
        if (!isLive) mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        // The subtitle is attached only to a non-live movie with a positive id whose caller set
        // the flag. Its URL carries the session id that AuthRepository holds when the screen
        // opens, not one read later.
        if (hasSubtitle && movieId > 0 && !isLive) {
            val subtitle = MediaItem.SubtitleConfiguration.Builder(
                Uri.parse(PosterUrls.subtitleUserUrl(movieId, AuthRepository.sessionId())),
            )
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage("nl")
                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                .build()
            mediaItemBuilder.setSubtitleConfigurations(listOf(subtitle))
        }

        // The player fetches through the app's shared HTTP client, like every other backend call.
        val httpFactory = OkHttpDataSource.Factory((application as MediaApp).backendHttpClient)
        // DefaultDataSource sends http and https URIs through the OkHttp factory and handles local
        // schemes such as file and content itself.
        val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)
        // Because the media source factory is set on the builder, both the main stream and the
        // side-loaded subtitle are loaded through the same data source.
        val exoPlayer = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory)).build()
        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // The error only raises a toast; the activity stays open and the player keeps its
                // error state until the screen is left.
                Toast.makeText(this@PlayerActivity, R.string.player_error_generic, Toast.LENGTH_LONG).show()
            }
        })
        exoPlayer.setMediaItem(mediaItemBuilder.build())
        player = exoPlayer
        findViewById<PlayerView>(R.id.player_view).player = exoPlayer
        // Only a movie resumes; a live stream always starts at the live edge.
        if (!isLive) {
            val resumeMs = PlaybackProgressStore.getPositionMs(this, movieId)
            // A stored position of 0 skips the seek, so playback starts at the beginning. For
            // example, a stored 60000 seeks to one minute before prepare, and currentPosition
            // reports 60000 even before the playlist has loaded.
            if (resumeMs > 0) exoPlayer.seekTo(resumeMs)
        }
        // Setting playWhenReady before prepare lets playback begin once enough is buffered, with
        // no further call.
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
    }

    override fun onPause() {
        super.onPause()
        // Saving in onPause also records the position when the screen is only covered, and it
        // always runs before onDestroy drops the player.
        savePosition()
    }

    override fun onStop() {
        super.onStop()
        // Only pauses, so the player keeps its position and buffers while the screen is hidden.
        player?.pause()
    }

    override fun onDestroy() {
        // The player is released before super.onDestroy and the field is then cleared, so a later
        // savePosition or a second release finds no player.
        player?.release()
        player = null
        super.onDestroy()
    }

    private fun savePosition() {
        val p = player ?: return
        if (isLive || movieId <= 0) return
        // The duration is passed along with the position. ExoPlayer reports C.TIME_UNSET for
        // duration until the source is prepared.
        PlaybackProgressStore.savePositionMs(this, movieId, p.currentPosition, p.duration)
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_STREAM_URL = "stream_url"
        const val EXTRA_MOVIE_ID = "movie_id"
        const val EXTRA_HAS_SUBTITLE = "has_subtitle"
        const val EXTRA_IS_LIVE = "is_live"

        /**
         * The flags default to false, so a caller that leaves them out gets a non-live movie
         * without a subtitle.
         */
        fun start(
            context: Context,
            title: String,
            streamUrl: String,
            movieId: Int,
            hasSubtitle: Boolean = false,
            isLive: Boolean = false,
        ) {
            val intent = Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_STREAM_URL, streamUrl)
                .putExtra(EXTRA_MOVIE_ID, movieId)
                .putExtra(EXTRA_HAS_SUBTITLE, hasSubtitle)
                .putExtra(EXTRA_IS_LIVE, isLive)
            context.startActivity(intent)
        }
    }
}
