/*
 * Shows the user's favorite tracks in a list with play all, shuffle and cast actions. onCreate
 * wires the views, then a coroutine loads the favorites with the session id. On success,
 * bindTracks stores them in loadedTracks, which the button listeners, the unfavorite callback and
 * the reorder helper all read and replace. After a drag, a changed order is sent back through
 * persistFavoriteOrder, and load errors appear in the empty view and in a toast.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.launch

class MusicFavoritesActivity : MusicPlayerActivity() {

    /**
     * Assigned in bindTracks after the unfavorite lambda is built, so that lambda reaches the
     * adapter through this field, not a local.
     */
    private var trackAdapter: MusicTrackListAdapter? = null

    /**
     * Stays empty until the load succeeds, so the play, shuffle and cast listeners pass an empty
     * list if clicked before then.
     */
    private var loadedTracks: List<MusicTrack> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_favorites)

        setupMusicToolbar(findViewById(R.id.toolbar), getString(R.string.music_favorites))

        val playAllButton = findViewById<ImageButton>(R.id.music_favorites_play_all)
        val shuffleButton = findViewById<ImageButton>(R.id.music_favorites_shuffle)
        val castButton = findViewById<ImageButton>(R.id.music_favorites_cast)
        val progress = findViewById<ProgressBar>(R.id.music_favorites_progress)
        val empty = findViewById<TextView>(R.id.music_favorites_empty)
        val listView = findViewById<RecyclerView>(R.id.music_favorites_list)

        listView.layoutManager = LinearLayoutManager(this)
        MusicUiHelper.tuneTrackList(listView)

        playAllButton.setOnClickListener {
            startTracksPlayback(loadedTracks, shuffle = false, emptyMessageRes = R.string.music_favorites_empty)
        }
        shuffleButton.setOnClickListener {
            startTracksPlayback(loadedTracks, shuffle = true, emptyMessageRes = R.string.music_favorites_empty)
        }
        val castRoute = findViewById<MediaRouteButton>(R.id.music_cast_route)
        castButton.setOnClickListener {
            MusicCastHelper.requestCast(
                this,
                castRoute,
                getString(R.string.music_favorites),
                loadedTracks,
            )
        }

        val token = AuthRepository.sessionId().orEmpty()

        // Both result branches hide the progress bar. A failure puts the error message in the
        // empty view and toasts it, falling back to the generic string when the message is null.
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            MusicRepository.loadFavorites(token)
                .onSuccess { tracks ->
                    progress.visibility = View.GONE
                    bindTracks(tracks, empty, playAllButton, shuffleButton, castButton, listView)
                }
                .onFailure { error ->
                    progress.visibility = View.GONE
                    empty.visibility = View.VISIBLE
                    empty.text = error.message
                    Toast.makeText(this@MusicFavoritesActivity, error.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                }
        }
    }

    private fun bindTracks(
        tracks: List<MusicTrack>,
        empty: TextView,
        playAllButton: ImageButton,
        shuffleButton: ImageButton,
        castButton: ImageButton,
        listView: RecyclerView,
    ) {
        // Stored first so the adapter, button and reorder callbacks all start from the loaded
        // list.
        loadedTracks = tracks
        empty.visibility = if (tracks.isEmpty()) View.VISIBLE else View.GONE
        val hasTracks = tracks.isNotEmpty()
        playAllButton.isEnabled = hasTracks
        shuffleButton.isEnabled = hasTracks
        castButton.isEnabled = hasTracks
        trackAdapter = createStandardTrackAdapter(
            tracks = tracks,
            onUnfavorited = { removed, result ->
                if (result.getOrNull() == false) {
                    // A track is dropped only when the result is a success holding false. A
                    // failure or a true value leaves the list unchanged.
                    loadedTracks = loadedTracks.filterNot { it.id == removed.id }
                    trackAdapter?.updateTracks(loadedTracks)
                    empty.visibility = if (loadedTracks.isEmpty()) View.VISIBLE else View.GONE
                    castButton.isEnabled = loadedTracks.isNotEmpty()
                }
            },
        )
        listView.adapter = trackAdapter
        // Seeded with the loaded order and captured by the block below. After loading [3, 7, 9], a
        // drag that ends at [3, 7, 9] saves nothing, while [9, 3, 7] is saved and becomes the new
        // baseline.
        var lastPersisted = loadedTracks.map { it.id }
        // The helper reads and replaces loadedTracks through these lambdas, so its reordering is
        // what the buttons and the unfavorite callback see next.
        MusicReorderHelper.attach(
            listView,
            getTracks = { loadedTracks },
            setTracks = { loadedTracks = it },
            getAdapter = { trackAdapter },
        ) {
            if (loadedTracks.isEmpty()) return@attach
            val orderedIds = loadedTracks.map { it.id }
            // Only persist when the order actually changed since the last save
            if (orderedIds == lastPersisted) return@attach
            // Updated before the request is sent, so if that save fails, the same order is not
            // sent again by a later callback.
            lastPersisted = orderedIds
            persistFavoriteOrder(orderedIds)
        }
    }

    private fun persistFavoriteOrder(ids: List<Int>) {
        // An empty id list is never sent.
        if (ids.isEmpty()) return
        val token = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            // A failed save only shows a short toast. The on-screen order and lastPersisted keep
            // the new order.
            MusicRepository.reorderFavorites(token, ids)
                .onFailure { error ->
                    Toast.makeText(this@MusicFavoritesActivity, error.message ?: getString(R.string.error_generic), Toast.LENGTH_SHORT).show()
                }
        }
    }
}
