/*
 * Shows a list of music tracks in a RecyclerView, each row with an index or playing marker, title,
 * subtitle, duration, a favorite button and an optional add-to-playlist button. Lists arrive
 * through the constructor or submitTracks and are diffed by track id. Favorite state shown on a
 * row is the list's flag unless favoriteOverrides holds a newer value, which stays until the next
 * submitTracks. Playing state is read from MusicPlayerController at bind time and redrawn by
 * partial payload rebinds or by refreshVisiblePlayingIndicators. The adapter registers itself with
 * MusicPlaybackUi while attached to a RecyclerView and unregisters on detach.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

/**
 * onToggleFavorite receives the track and a completion callback; a successful Result carries the
 * favorite state that the row then shows.
 */
class MusicTrackListAdapter(
    tracks: List<MusicTrack>,
    private val onPlay: (MusicTrack, Int, List<MusicTrack>) -> Unit,
    private val onToggleFavorite: (MusicTrack, (Result<Boolean>) -> Unit) -> Unit,
    private val onAddToPlaylist: ((MusicTrack) -> Unit)? = null,
    private val onFavoriteChanged: ((Int, Boolean) -> Unit)? = null,
    private val showPlaylistButton: Boolean = true
) : ListAdapter<MusicTrack, MusicTrackListAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<MusicTrack>() {
            // Rows are matched by id, so a track with the same id but changed fields is treated as
            // the same row and rebound, not removed and reinserted.
            override fun areItemsTheSame(a: MusicTrack, b: MusicTrack) = a.id == b.id
            override fun areContentsTheSame(a: MusicTrack, b: MusicTrack) = a == b
        }

        /**
         * Payload tags passed to notifyItemChanged so onBindViewHolder redraws only the favorite
         * icon or only the playing state.
         */
        private const val PAYLOAD_FAVORITE = "favorite"
        private const val PAYLOAD_PLAYING = "playing"
    }

    init {
        // The constructor list is submitted directly, so favoriteOverrides is not cleared here as
        // submitTracks would do.
        submitList(tracks)
    }

    private var attachedRecycler: RecyclerView? = null
    /**
     * Keyed by track id; a value here wins over MusicTrack.isFavorite when a row is drawn.
     */
    private val favoriteOverrides = mutableMapOf<Int, Boolean>()

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecycler = recyclerView
        MusicPlaybackUi.registerTrackAdapter(this)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        MusicPlaybackUi.unregisterTrackAdapter(this)
        // The stored reference is cleared only if it is the recycler being detached, so detaching
        // from some other RecyclerView keeps it.
        if (attachedRecycler === recyclerView) attachedRecycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun submitTracks(newTracks: List<MusicTrack>) {
        // Overrides are dropped so the new list's own isFavorite flags are shown; a row overridden
        // to true shows false again if its new track says false.
        favoriteOverrides.clear()
        submitList(newTracks)
    }

    fun updateTracks(newTracks: List<MusicTrack>) = submitTracks(newTracks)

    fun updateFavorite(trackId: Int, isFavorite: Boolean) {
        val position = currentList.indexOfFirst { it.id == trackId }
        if (position < 0) return
        // Nothing is stored or redrawn when the list flag already matches and no override exists;
        // once an override exists, every call rewrites it and rebinds the row.
        if (currentList[position].isFavorite == isFavorite && favoriteOverrides[trackId] == null) return
        favoriteOverrides[trackId] = isFavorite
        notifyItemChanged(position, PAYLOAD_FAVORITE)
    }

    private fun isFavorite(track: MusicTrack): Boolean =
        favoriteOverrides[track.id] ?: track.isFavorite

    fun currentTracks(): List<MusicTrack> = currentList

    /** Toggles the ▶ indicator on visible rows. */
    fun refreshPlayingIndicators() = refreshVisiblePlayingIndicators()

    /**
     * Visible rows are redrawn in place through their holders without notify calls; without a
     * LinearLayoutManager or an attached recycler nothing happens.
     */
    fun refreshVisiblePlayingIndicators() {
        val recycler = attachedRecycler ?: return
        val layout = recycler.layoutManager as? LinearLayoutManager ?: return
        val first = layout.findFirstVisibleItemPosition()
        val last = layout.findLastVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION || last == RecyclerView.NO_POSITION) return
        val playingId = MusicPlayerController.currentTrack()?.id
        val isPlaying = MusicPlayerController.isActive()
        for (pos in first..last) {
            // A visible position with no holder found is skipped.
            val holder = recycler.findViewHolderForAdapterPosition(pos) as? VH ?: continue
            bindPlayingState(holder, pos, playingId, isPlaying)
        }
        // Ensure the playing row is updated if it is off-screen.
        if (playingId != null && isPlaying) {
            val playingPos = currentList.indexOfFirst { it.id == playingId }
            // A missing track gives -1, which neither range accepts; for example with rows 3 to 8
            // visible and the playing track at 12, row 12 gets a playing payload.
            if (playingPos in 0 until first || playingPos > last) {
                notifyItemChanged(playingPos, PAYLOAD_PLAYING)
            }
        }
    }

    /**
     * Holds the row's views, looked up once when the row is created.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val index: TextView = v.findViewById(R.id.music_track_index)
        val title: TextView = v.findViewById(R.id.music_track_title)
        val sub: TextView = v.findViewById(R.id.music_track_sub)
        val duration: TextView = v.findViewById(R.id.music_track_duration)
        val playlist: ImageButton = v.findViewById(R.id.music_track_playlist)
        val favorite: ImageButton = v.findViewById(R.id.music_track_favorite)

        /**
         * Sets both the icon and the content description, so the accessibility label matches the
         * drawn state.
         */
        fun bindFavorite(isFavorite: Boolean) {
            favorite.setImageResource(
                if (isFavorite) R.drawable.ic_favorite_filled else R.drawable.ic_favorite_border
            )
            favorite.contentDescription = favorite.context.getString(
                if (isFavorite) R.string.music_favorite_remove else R.string.music_favorite_add
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_music_track, parent, false))

    /**
     * Payloads handled here skip the full bind, so titles, listeners and subtitles keep their
     * earlier values.
     */
    override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
        when {
            // When a favorite and a playing payload arrive merged in one rebind, the favorite
            // branch redraws the playing state too. An empty payload list falls through to the
            // full bind.
            payloads.contains(PAYLOAD_FAVORITE) -> {
                val track = getItem(position)
                holder.bindFavorite(isFavorite(track))
                if (payloads.contains(PAYLOAD_PLAYING)) {
                    bindPlayingState(holder, position, MusicPlayerController.currentTrack()?.id, MusicPlayerController.isActive())
                }
            }
            payloads.contains(PAYLOAD_PLAYING) -> {
                val playingId = MusicPlayerController.currentTrack()?.id
                bindPlayingState(holder, position, playingId, MusicPlayerController.isActive())
            }
            else -> super.onBindViewHolder(holder, position, payloads)
        }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val t = getItem(position)
        val playingId = MusicPlayerController.currentTrack()?.id
        bindPlayingState(holder, position, playingId, MusicPlayerController.isActive())
        holder.title.text = t.title
        // Uses the album when it has non-blank text, otherwise the artist.
        holder.sub.text = t.album?.takeIf { it.isNotBlank() } ?: t.artist
        holder.duration.text = t.durationFormatted ?: ""
        holder.bindFavorite(isFavorite(t))

        if (showPlaylistButton && onAddToPlaylist != null) {
            holder.playlist.visibility = View.VISIBLE
            holder.playlist.setOnClickListener { onAddToPlaylist.invoke(t) }
        } else {
            holder.playlist.visibility = View.GONE
        }

        holder.favorite.setOnClickListener {
            // The button stays disabled until the completion callback runs, so further taps on it
            // are not sent meanwhile.
            holder.favorite.isEnabled = false
            onToggleFavorite(t) { result ->
                holder.favorite.isEnabled = true
                result.onSuccess { value ->
                    updateFavorite(t.id, value)
                    onFavoriteChanged?.invoke(t.id, value)
                }
                // On failure the exception message is shown, or the generic error string when the
                // message is null.
                result.exceptionOrNull()?.let { e ->
                    Toast.makeText(holder.itemView.context, e.message ?: holder.itemView.context.getString(R.string.error_generic), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The position and track are read when the row is tapped, since a new list can move this
        // row without a rebind.
        holder.itemView.setOnClickListener {
            // NO_POSITION means the row is not currently bound to an adapter position, so the tap
            // is ignored.
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) onPlay(getItem(current), current, currentList)
        }
    }

    /**
     * A row counts as playing only when the player is active and its track id matches; otherwise
     * the index shows the 1-based position, so position 4 shows "5".
     */
    private fun bindPlayingState(holder: VH, position: Int, playingId: Int?, isPlaying: Boolean) {
        val t = getItem(position)
        val active = isPlaying && playingId != null && playingId == t.id
        holder.index.text = if (active) "▶" else (position + 1).toString()
        holder.index.setTextColor(
            holder.itemView.context.getColor(
                if (active) com.example.media.R.color.streaming_red
                else com.example.media.R.color.streaming_text_dim
            )
        )
        holder.title.setTextColor(
            holder.itemView.context.getColor(
                if (active) com.example.media.R.color.streaming_red
                else com.example.media.R.color.streaming_text
            )
        )
    }
}
