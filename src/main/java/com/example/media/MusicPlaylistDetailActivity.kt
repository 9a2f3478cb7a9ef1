/*
 * Shows one playlist fetched by id and lets the user play, shuffle or cast its tracks. When the
 * playlist is not read-only, the user can also toggle whether it is public, drag tracks into a new
 * order and delete it. onCreate reads the intent extras and wires the buttons, then load fetches
 * the playlist in lifecycleScope and fills the views. The play, shuffle, cast and reorder code all
 * share the loadedTracks field, which stays empty until load succeeds. Every server call sends the
 * session id from AuthRepository through MusicPlaylistRepository and shows its error message in a
 * toast on failure.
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

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch

import kotlinx.coroutines.launch

class MusicPlaylistDetailActivity : MusicPlayerActivity() {

    /**
     * Zero stands for a missing extra, and onCreate closes the screen for any value of zero or
     * below.
     */
    private var playlistId = 0
    /**
     * Defaults to true, so an intent without the flag gets the view-only screen, and the public
     * switch listener ignores changes.
     */
    private var readOnly = true
    /**
     * The reorder helper replaces this list through setTracks after a drag, so its order is what
     * the play, cast and persist code see.
     */
    private var loadedTracks: List<MusicTrack> = emptyList()
    /**
     * Stays empty until load succeeds; the cast request and the delete dialog both read it.
     */
    private var playlistTitle = ""
    private lateinit var playAllBtn: ImageButton
    private lateinit var shuffleBtn: ImageButton
    private lateinit var castBtn: ImageButton
    /**
     * Held in a field so the reorder helper can reach the current adapter through its getAdapter
     * lambda.
     */
    private var trackAdapter: MusicTrackListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_playlist_detail)

        playlistId = intent.getIntExtra(EXTRA_PLAYLIST_ID, 0)
        readOnly = intent.getBooleanExtra(EXTRA_READ_ONLY, true)
        // The return is needed because finish does not stop the rest of onCreate from running.
        if (playlistId <= 0) {
            finish()
            return
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setupMusicToolbar(toolbar, "")
        val ownerLabel = findViewById<TextView>(R.id.music_playlist_detail_owner)
        val publicRow = findViewById<View>(R.id.music_playlist_detail_public_row)
        val publicSwitch = findViewById<MaterialSwitch>(R.id.music_playlist_detail_public)
        val reorderHint = findViewById<TextView>(R.id.music_playlist_detail_reorder_hint)
        val deleteBtn = findViewById<MaterialButton>(R.id.music_playlist_delete_btn)
        playAllBtn = findViewById(R.id.music_playlist_play_all)
        shuffleBtn = findViewById(R.id.music_playlist_shuffle)
        castBtn = findViewById(R.id.music_playlist_cast)
        val progress = findViewById<ProgressBar>(R.id.music_playlist_detail_progress)
        val empty = findViewById<TextView>(R.id.music_playlist_tracks_empty)
        val list = findViewById<RecyclerView>(R.id.music_playlist_track_list)
        list.layoutManager = LinearLayoutManager(this)
        MusicUiHelper.tuneTrackList(list)

        // These controls are only made visible when editing is allowed; otherwise they keep the
        // visibility set by the layout.
        if (!readOnly) {
            publicRow.visibility = View.VISIBLE
            // Tapping anywhere on the row flips the switch, which fires the listener attached
            // after the load.
            publicRow.setOnClickListener { publicSwitch.isChecked = !publicSwitch.isChecked }
            reorderHint.visibility = View.VISIBLE
            deleteBtn.visibility = View.VISIBLE
        }

        playAllBtn.setOnClickListener {
            startTracksPlayback(loadedTracks, shuffle = false, emptyMessageRes = R.string.music_playlist_tracks_empty)
        }
        shuffleBtn.setOnClickListener {
            startTracksPlayback(loadedTracks, shuffle = true, emptyMessageRes = R.string.music_playlist_tracks_empty)
        }
        val castRoute = findViewById<MediaRouteButton>(R.id.music_cast_route)
        castBtn.setOnClickListener {
            MusicCastHelper.requestCast(this, castRoute, playlistTitle, loadedTracks)
        }
        deleteBtn.setOnClickListener {
            MusicPlaylistUi.showDeletePlaylistDialog(this, playlistTitle) {
                deletePlaylist()
            }
        }

        // The views are passed as arguments because only the three playback buttons are kept in
        // fields.
        load(progress, empty, list, ownerLabel, publicSwitch, toolbar)
    }

    private fun load(
        progress: ProgressBar,
        empty: TextView,
        list: RecyclerView,
        ownerLabel: TextView,
        publicSwitch: MaterialSwitch,
        toolbar: MaterialToolbar,
    ) {
        val session = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            // On success the switch listener is removed before setting the server's value, so that
            // value does not send an update, and is then attached again. With zero tracks, the
            // empty label shows and play, shuffle and cast are disabled. On failure the screen
            // closes.
            MusicPlaylistRepository.get(session, playlistId).fold(
                onSuccess = { detail ->
                    progress.visibility = View.GONE
                    playlistTitle = detail.playlist.name
                    toolbar.title = detail.playlist.name
                    ownerLabel.text = getString(R.string.music_playlist_by_user, detail.playlist.ownerUsername)
                    publicSwitch.setOnCheckedChangeListener(null)
                    publicSwitch.isChecked = detail.playlist.isPublic
                    attachPublicSwitchListener(publicSwitch, session)
                    loadedTracks = detail.tracks
                    empty.visibility = if (detail.tracks.isEmpty()) View.VISIBLE else View.GONE
                    playAllBtn.isEnabled = detail.tracks.isNotEmpty()
                    shuffleBtn.isEnabled = detail.tracks.isNotEmpty()
                    castBtn.isEnabled = detail.tracks.isNotEmpty()
                    bindTracks(list, detail.tracks, readOnly)
                },
                onFailure = {
                    progress.visibility = View.GONE
                    Toast.makeText(this@MusicPlaylistDetailActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                    finish()
                },
            )
        }
    }

    /**
     * Each toggle launches its own update. If the update fails, the switch is set back with its
     * listener removed, so the revert sends no request, and the listener is then attached again.
     * For example, turning the switch on with a failed request leaves it off after a single call.
     */
    private fun attachPublicSwitchListener(
        publicSwitch: MaterialSwitch,
        session: String,
    ) {
        publicSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (readOnly) return@setOnCheckedChangeListener
            lifecycleScope.launch {
                MusicPlaylistRepository.update(session, playlistId, isPublic = isChecked).fold(
                    onSuccess = {
                        Toast.makeText(
                            this@MusicPlaylistDetailActivity,
                            R.string.music_playlist_saved,
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                    onFailure = {
                        // Revert the toggle without triggering another update
                        publicSwitch.setOnCheckedChangeListener(null)
                        publicSwitch.isChecked = !isChecked
                        attachPublicSwitchListener(publicSwitch, session)
                        Toast.makeText(this@MusicPlaylistDetailActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                    },
                )
            }
        }
    }

    /**
     * The local readOnly parameter shadows the field, and each call builds a fresh adapter that
     * replaces the list's previous one.
     */
    private fun bindTracks(
        list: RecyclerView,
        tracks: List<MusicTrack>,
        readOnly: Boolean,
    ) {
        trackAdapter = createStandardTrackAdapter(
            tracks = tracks,
            allowQueueAppend = true,
        )
        list.adapter = trackAdapter
        if (!readOnly) {
            // Local to this call and captured by the persist callback; it starts as null, so the
            // first persist after binding always sends.
            var lastOrder: List<Int>? = null
            // The helper gets accessor lambdas rather than copies, so it reads and writes the
            // activity's current list and adapter.
            MusicReorderHelper.attach(
                list = list,
                getTracks = { loadedTracks },
                setTracks = { loadedTracks = it },
                getAdapter = { trackAdapter },
                onPersistOrder = {
                    if (loadedTracks.isEmpty()) return@attach
                    val order = loadedTracks.map { it.id }
                    // Skip sending an order that was already saved
                    if (order == lastOrder) return@attach
                    lastOrder = order
                    val session = AuthRepository.sessionId().orEmpty()
                    lifecycleScope.launch {
                        // Sends track ids in display order; for example, dropping a track to give
                        // ids 3, 7, 5 sends that list once, and an identical later list is
                        // skipped. Success is silent.
                        MusicPlaylistRepository.reorder(session, playlistId, order).fold(
                            onSuccess = { },
                            onFailure = {
                                Toast.makeText(
                                    this@MusicPlaylistDetailActivity,
                                    it.message ?: getString(R.string.error_generic),
                                    Toast.LENGTH_SHORT,
                                ).show()
                            },
                        )
                    }
                },
            )
        }
    }

    /**
     * On success the screen closes; on failure it stays open with a toast.
     */
    private fun deletePlaylist() {
        val session = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            MusicPlaylistRepository.delete(session, playlistId).fold(
                onSuccess = { finish() },
                onFailure = {
                    Toast.makeText(this@MusicPlaylistDetailActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                },
            )
        }
    }

    /**
     * Keys that callers use to pass the playlist id and the read-only flag in the launching
     * intent.
     */
    companion object {
        const val EXTRA_PLAYLIST_ID = "playlist_id"
        const val EXTRA_READ_ONLY = "read_only"
    }
}
