/*
 * Lists public playlists read-only, reusing the shared playlist-list layout with its create button
 * hidden. Loading goes through the base class's loadPlaylistList with the repository's public
 * listing, and its callback builds a fresh adapter for the returned items. Tapping a row opens the
 * detail screen for that playlist id with the read-only flag set.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar

class MusicPublicPlaylistsActivity : MusicPlayerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_playlist_list)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setupMusicToolbar(toolbar, getString(R.string.music_playlists))
        // Playlists cannot be created from this screen, so the floating action button is removed
        // from the layout.
        findViewById<View>(R.id.music_playlist_fab).visibility = View.GONE

        val progress = findViewById<ProgressBar>(R.id.music_playlist_progress)
        val empty = findViewById<TextView>(R.id.music_playlist_empty)
        empty.setText(R.string.music_playlists_empty)
        val rv = findViewById<RecyclerView>(R.id.music_playlist_recycler)
        rv.layoutManager = LinearLayoutManager(this)

        loadPlaylistList(progress, empty, MusicPlaylistRepository::listPublic) { items ->
            rv.adapter = MusicPlaylistListAdapter { playlist ->
                startActivity(Intent(this, MusicPlaylistDetailActivity::class.java).apply {
                    putExtra(MusicPlaylistDetailActivity.EXTRA_PLAYLIST_ID, playlist.id)
                    putExtra(MusicPlaylistDetailActivity.EXTRA_READ_ONLY, true)
                })
            }.also { it.submit(items) }
        }
    }
}
