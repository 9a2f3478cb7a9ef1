package com.example.media

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * One category: its artists, each opening the artist's tracks, and a shuffle over the category.
 */
class MusicBrowseActivity : MusicPlayerActivity() {

    private var shuffleTracks: List<MusicTrack> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_browse)

        val category = intent.getStringExtra("category").orEmpty()
        setupMusicToolbar(findViewById<MaterialToolbar>(R.id.toolbar), category)

        val shuffleButton = findViewById<MaterialButton>(R.id.music_shuffle)
        val artistList = findViewById<RecyclerView>(R.id.music_artist_list)
        artistList.layoutManager = LinearLayoutManager(this)
        artistList.isNestedScrollingEnabled = false

        shuffleButton.setOnClickListener {
            startTracksPlayback(shuffleTracks, shuffle = true, emptyMessageRes = R.string.music_empty_category)
        }

        val sessionId = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            MusicRepository.loadCategory(sessionId, category)
                .onSuccess { (artists, tracks) ->
                    shuffleTracks = tracks
                    artistList.adapter = ArtistAdapter(artists) { group ->
                        startActivity(
                            Intent(this@MusicBrowseActivity, MusicArtistActivity::class.java)
                                .putExtra(MusicArtistActivity.EXTRA_CATEGORY, category)
                                .putExtra(MusicArtistActivity.EXTRA_ARTIST, group.artist),
                        )
                    }
                }
                .onFailure { Toast.makeText(this@MusicBrowseActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show() }
        }
    }

    private class ArtistAdapter(
        private val items: List<MusicArtistGroup>,
        private val onClick: (MusicArtistGroup) -> Unit,
    ) : RecyclerView.Adapter<ArtistAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_music_artist, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = items[position]
            holder.avatar.text = item.artist.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
            holder.name.text = item.artist
            holder.count.text = holder.itemView.context.getString(R.string.music_track_count, item.trackCount)
            holder.itemView.setOnClickListener { onClick(item) }
        }

        override fun getItemCount(): Int = items.size

        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val avatar: TextView = v.findViewById(R.id.music_artist_avatar)
            val name: TextView = v.findViewById(R.id.music_artist_name)
            val count: TextView = v.findViewById(R.id.music_artist_count)
        }
    }
}
