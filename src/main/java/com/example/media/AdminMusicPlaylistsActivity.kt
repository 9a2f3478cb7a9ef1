/*
 * Lists public music playlists for an admin and lets the admin hide or show each one. onCreate
 * sets up the toolbar, builds the adapter and calls load, which passes a session-bound fetch to
 * MusicListUi.loadList and sends the loaded list to the adapter. A row's button reports the
 * playlist and its inverted hidden flag to confirmHide. After the admin confirms, adminSetHidden
 * runs in lifecycleScope. On success the whole list is reloaded; on failure a toast shows the
 * error.
 */
package com.example.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

class AdminMusicPlaylistsActivity : AppCompatActivity() {

  /**
   * Must be assigned before load runs, because load's onLoaded callback submits to it.
   */
  private lateinit var adapter: AdminPlaylistAdapter

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_music_playlist_list)
    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    supportActionBar?.title = getString(R.string.admin_music_playlists)
    // This screen only offers the per-row hide/show action, so the layout's floating button is
    // hidden.
    findViewById<View>(R.id.music_playlist_fab).visibility = View.GONE

    val progress = findViewById<ProgressBar>(R.id.music_playlist_progress)
    val empty = findViewById<TextView>(R.id.music_playlist_empty)
    empty.setText(R.string.music_playlists_empty)
    val recycler = findViewById<RecyclerView>(R.id.music_playlist_recycler)
    recycler.layoutManager = LinearLayoutManager(this)
    // The adapter has already inverted the flag, so a visible playlist arrives here with hide =
    // true.
    adapter =
      AdminPlaylistAdapter { playlist, hide ->
        confirmHide(playlist, hide)
      }
    recycler.adapter = adapter

    load(progress, empty)
  }

  /**
   * Called from onCreate and again after each successful toggle, so the rows always reflect the
   * server state.
   */
  fun load(progress: ProgressBar, empty: TextView) {
    // A missing session becomes an empty string, and the fetch lambda captures the id from the
    // moment load was called.
    val session = AuthRepository.sessionId() ?: ""
    MusicListUi.loadList(
      owner = this,
      progress = progress,
      empty = empty,
      context = this,
      fetch = { MusicPlaylistRepository.listPublicAdmin(session) },
      onLoaded = { adapter.submit(it) },
    )
  }

  /**
   * hide selects both the dialog title and the state sent to the server: true hides the playlist,
   * false shows it again.
   */
  private fun confirmHide(playlist: MusicPlaylistSummary, hide: Boolean) {
    val title =
      if (hide) R.string.admin_music_playlist_hide else R.string.admin_music_playlist_show
    MaterialAlertDialogBuilder(this, R.style.Theme_Media_AlertDialog)
      .setTitle(title)
      .setMessage(playlist.name)
      .setNegativeButton(android.R.string.cancel, null)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        val session = AuthRepository.sessionId() ?: ""
        // lifecycleScope cancels the call if the activity is destroyed while it is running.
        lifecycleScope.launch {
          MusicPlaylistRepository.adminSetHidden(session, playlist.id, hide)
            .onSuccess {
              Toast
                .makeText(
                  this@AdminMusicPlaylistsActivity,
                  if (hide) R.string.admin_music_playlist_hidden else R.string.admin_music_playlist_visible,
                  Toast.LENGTH_SHORT
                )
                .show()
              // progress and empty were locals in onCreate, so they are looked up by id again. A
              // full reload refreshes the status text and button label from server data.
              load(
                findViewById(R.id.music_playlist_progress),
                findViewById(R.id.music_playlist_empty)
              )
            }.onFailure { e ->
              Toast
                .makeText(
                  this@AdminMusicPlaylistsActivity,
                  e.message ?: getString(R.string.error_generic),
                  Toast.LENGTH_LONG
                ).show()
            }
        }
      }.show()
  }

  private class AdminPlaylistAdapter(
    private val onToggle: (MusicPlaylistSummary, Boolean) -> Unit,
  ) : RecyclerView.Adapter<AdminPlaylistAdapter.VH>() {
    private val items = mutableListOf<MusicPlaylistSummary>()

    /**
     * Copies the entries into its own list and redraws every row; there is no diffing.
     */
    fun submit(list: List<MusicPlaylistSummary>) {
      items.clear()
      items.addAll(list)
      notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int,
    ): VH {
      val view =
        LayoutInflater
          .from(parent.context)
          .inflate(R.layout.item_admin_music_playlist, parent, false)
      return VH(view)
    }

    override fun onBindViewHolder(
      holder: VH,
      position: Int,
    ) {
      val item = items[position]
      holder.name.text = item.name
      holder.owner.text = holder.itemView.context.getString(
        R.string.music_playlist_by_user,
        item.ownerUsername
      )
      // A fixed literal rather than a string resource, appended after the track count, e.g. the
      // track-count text followed by " · Verborgen".
      val status = if (item.isHiddenByAdmin) "Verborgen" else "Zichtbaar"
      holder.meta.text =
        "${holder.itemView.context.getString(R.string.music_track_count, item.trackCount)} · $status"
      // The label names the action the button performs: show when the playlist is hidden, hide
      // when it is visible.
      holder.action.text =
        if (item.isHiddenByAdmin) {
          holder.itemView.context.getString(R.string.admin_music_playlist_show)
        } else {
          holder.itemView.context.getString(R.string.admin_music_playlist_hide)
        }
      // A hidden item sends false (show) and a visible item sends true (hide).
      holder.action.setOnClickListener { onToggle(item, !item.isHiddenByAdmin) }
    }

    /**
     * Looks up each row's views once per inflated row, not on every bind.
     */
    class VH(
      v: View,
    ) : RecyclerView.ViewHolder(v) {
      val name: TextView = v.findViewById(R.id.music_playlist_name)
      val owner: TextView = v.findViewById(R.id.music_playlist_owner)
      val meta: TextView = v.findViewById(R.id.music_playlist_meta)
      val action: MaterialButton =
        v.findViewById(R.id.admin_playlist_action)
    }
  }
}
