/*
 * Shows the tracks of one artist within a category, taking both names from intent extras for the
 * header and the load request. Tracks load asynchronously in lifecycleScope; on success they fill
 * the adapter and enable play-all and shuffle, and on failure a toast is shown. Both buttons read
 * loadedTracks at click time, so they act on whatever list the last successful load stored.
 */
package com.example.media

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

class MusicArtistActivity : MusicPlayerActivity() {

    companion object {
        /**
         * Missing extras become empty strings.
         */
        const val EXTRA_CATEGORY = "category"
        const val EXTRA_ARTIST = "artist"
    }

    /**
     * Assigned only inside the success callback.
     */
    private lateinit var trackAdapter: MusicTrackListAdapter
    /**
     * Stays empty until a load succeeds, so a button tap before then passes an empty list along
     * with the empty-category message.
     */
    private var loadedTracks: List<MusicTrack> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_artist)

        val category = intent.getStringExtra(EXTRA_CATEGORY).orEmpty()
        val artist = intent.getStringExtra(EXTRA_ARTIST).orEmpty()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setupMusicToolbar(toolbar, artist)

        val avatar = findViewById<TextView>(R.id.music_artist_header_avatar)
        val nameView = findViewById<TextView>(R.id.music_artist_header_name)
        val subView = findViewById<TextView>(R.id.music_artist_header_sub)
        val playAllBtn = findViewById<ImageButton>(R.id.music_artist_play_all)
        val shuffleBtn = findViewById<ImageButton>(R.id.music_artist_shuffle)

        // Takes the first non-space character, upper-cased: "  miles" gives "M", and a blank
        // artist gives "?".
        avatar.text = artist.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
        nameView.text = artist
        subView.text = category

        val trackList = findViewById<RecyclerView>(R.id.music_track_list)
        trackList.layoutManager = LinearLayoutManager(this)
        MusicUiHelper.tuneTrackList(trackList)

        playAllBtn.setOnClickListener {
            startTracksPlayback(loadedTracks, shuffle = false, emptyMessageRes = R.string.music_empty_category)
        }
        shuffleBtn.setOnClickListener {
            startTracksPlayback(loadedTracks, shuffle = true, emptyMessageRes = R.string.music_empty_category)
        }

        // A missing session becomes an empty string and is still passed to the repository.
        val sid = AuthRepository.sessionId().orEmpty()
        // lifecycleScope cancels this load when the activity is destroyed.
        lifecycleScope.launch {
            MusicRepository.loadArtistTracks(sid, category, artist)
                .onSuccess { tracks ->
                    loadedTracks = tracks
                    // Both buttons are disabled when the artist has no tracks.
                    playAllBtn.isEnabled = tracks.isNotEmpty()
                    shuffleBtn.isEnabled = tracks.isNotEmpty()
                    // On failure no adapter is set, so the list stays empty.
                    trackAdapter = createStandardTrackAdapter(tracks, sid)
                    trackList.adapter = trackAdapter
                }
                .onFailure { Toast.makeText(this@MusicArtistActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show() }
        }
    }
}
