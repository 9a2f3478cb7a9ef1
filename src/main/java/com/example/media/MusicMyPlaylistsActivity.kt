package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * The user's own playlists: create one with the button, open one to edit it.
 */
class MusicMyPlaylistsActivity : MusicPlayerActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var adapter: MusicPlaylistListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_playlist_list)

        setupMusicToolbar(findViewById<MaterialToolbar>(R.id.toolbar), getString(R.string.music_my_playlists))

        progress = findViewById(R.id.music_playlist_progress)
        empty = findViewById(R.id.music_playlist_empty)
        empty.setText(R.string.music_my_playlists_empty)
        val rv = findViewById<RecyclerView>(R.id.music_playlist_recycler)
        rv.layoutManager = LinearLayoutManager(this)
        adapter = MusicPlaylistListAdapter { playlist ->
            startActivity(Intent(this, MusicPlaylistDetailActivity::class.java).apply {
                putExtra(MusicPlaylistDetailActivity.EXTRA_PLAYLIST_ID, playlist.id)
                putExtra(MusicPlaylistDetailActivity.EXTRA_READ_ONLY, false)
            })
        }
        rv.adapter = adapter

        findViewById<View>(R.id.music_playlist_fab).setOnClickListener {
            MusicPlaylistUi.showCreatePlaylistDialog(this) { name ->
                val session = AuthRepository.sessionId().orEmpty()
                lifecycleScope.launch {
                    MusicPlaylistRepository.create(session, name)
                        .onSuccess { reloadIfDirty() }
                        .onFailure { Toast.makeText(this@MusicMyPlaylistsActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show() }
                }
            }
        }

        // The first load covers any edit made before this screen opened.
        MusicPlaylistRepository.consumeMineListDirty()
        load()
    }

    override fun onResume() {
        super.onResume()
        // Edits in the detail screen or the picker mark the list dirty.
        reloadIfDirty()
    }

    private fun reloadIfDirty() {
        if (MusicPlaylistRepository.consumeMineListDirty()) load()
    }

    private fun load() {
        loadPlaylistList(progress, empty, MusicPlaylistRepository::listMine) { items ->
            adapter.submit(items)
        }
    }
}
