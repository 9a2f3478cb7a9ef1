/*
 * Shows playlist summaries in a RecyclerView and diffs them by id and by equality, so only changed
 * rows are rebound. Each row shows the playlist name, the owner and a line that joins the track
 * count with a public or private label. A tap passes the bound summary to the onClick callback
 * given at construction.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class MusicPlaylistListAdapter(
    private val onClick: (MusicPlaylistSummary) -> Unit,
) : ListAdapter<MusicPlaylistSummary, MusicPlaylistListAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MusicPlaylistSummary>() {
            // Rows count as the same item when their ids match, so an edited playlist updates in
            // place rather than being removed and reinserted.
            override fun areItemsTheSame(a: MusicPlaylistSummary, b: MusicPlaylistSummary) = a.id == b.id
            // Any difference reported by equals causes that row to be rebound.
            override fun areContentsTheSame(a: MusicPlaylistSummary, b: MusicPlaylistSummary) = a == b
        }
    }

    /**
     * submitList diffs against the current list off the main thread, and a second call with the
     * same list instance is ignored.
     */
    fun submit(playlists: List<MusicPlaylistSummary>) {
        submitList(playlists)
    }

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.music_playlist_name)
        val owner: TextView = view.findViewById(R.id.music_playlist_owner)
        val meta: TextView = view.findViewById(R.id.music_playlist_meta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_music_playlist, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.name.text = item.name
        holder.owner.text = holder.itemView.context.getString(R.string.music_playlist_by_user, item.ownerUsername)
        // The visibility labels are literal strings rather than resources. They are appended after
        // the localized track count with a middle-dot separator.
        val visibility = if (item.isPublic) "Openbaar" else "Privé"
        holder.meta.text =
            holder.itemView.context.getString(R.string.music_track_count, item.trackCount) + " · " + visibility
        // The listener is replaced on every bind, so a recycled view always reports the item it
        // currently shows.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
