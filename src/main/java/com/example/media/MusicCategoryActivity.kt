/*
 * Shows a two-column grid of music categories from MusicRepository and swaps it for a one-column
 * track list while the user searches. onCreate loads the categories once. Each edit to the search
 * field cancels any pending search and starts a new one after a short pause. runSearch either
 * falls back to showCategoryGrid for short queries, or fetches tracks and binds a track adapter.
 * The category adapter is kept in a field so the grid can come back without refetching. Three
 * named categories open their own screens, and any other opens a browse screen.
 */
package com.example.media

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MusicCategoryActivity : MusicPlayerActivity() {
    /**
     * Holds the latest delayed search so the next keystroke can cancel it, which keeps at most one
     * search pending.
     */
    private var searchJob: Job? = null
    private var trackAdapter: MusicTrackListAdapter? = null
    /**
     * Set only once categories load; until then showCategoryGrid binds null and the list stays
     * empty.
     */
    private var categoryAdapter: CategoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupMusicWindowChrome()
        setContentView(R.layout.activity_music_category)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setupMusicToolbar(toolbar, getString(R.string.music_title))

        val progress = findViewById<ProgressBar>(R.id.music_category_progress)
        val list = findViewById<RecyclerView>(R.id.music_category_list)
        val categorySubtitle = findViewById<TextView>(R.id.music_category_subtitle)
        val searchEmpty = findViewById<TextView>(R.id.music_search_empty)
        val searchInput = findViewById<TextInputEditText>(R.id.music_search_input)

        // The grid is the starting state; runSearch swaps in a linear layout and showCategoryGrid
        // puts a fresh two-column grid back.
        list.layoutManager = GridLayoutManager(this, 2)

        // A missing session becomes an empty string, which is passed unchanged to both repository
        // calls.
        val sessionId = AuthRepository.sessionId().orEmpty()
        lifecycleScope.launch {
            progress.isVisible = true
            MusicRepository.listCategories(sessionId)
                .onSuccess { cats ->
                    progress.isVisible = false
                    // The three labels must match the loaded names exactly, case included; any
                    // other string falls through to the browse screen with the name as the
                    // "category" extra.
                    categoryAdapter = CategoryAdapter(cats) { cat ->
                        when (cat) {
                            "Favorieten" -> startActivity(
                                Intent(this@MusicCategoryActivity, MusicFavoritesActivity::class.java),
                            )
                            "Playlists" -> startActivity(
                                Intent(this@MusicCategoryActivity, MusicPublicPlaylistsActivity::class.java),
                            )
                            "Mijn playlists" -> startActivity(
                                Intent(this@MusicCategoryActivity, MusicMyPlaylistsActivity::class.java),
                            )
                            else -> startActivity(
                                Intent(this@MusicCategoryActivity, MusicBrowseActivity::class.java)
                                    .putExtra("category", cat),
                            )
                        }
                    }
                    // If the user started typing before categories arrived, the grid is not forced
                    // over the search state; the adapter is still stored so clearing the query
                    // later shows it.
                    if (searchInput.text.isNullOrBlank()) {
                        list.adapter = categoryAdapter
                    }
                }
                .onFailure {
                    progress.isVisible = false
                    // Falls back to the generic error string when the failure carries no message.
                    Toast.makeText(this@MusicCategoryActivity, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
                }
        }

        searchInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    // Trimming means "  ab " counts as a two-character query.
                    val query = s?.toString()?.trim().orEmpty()
                    // Cancelling before launching makes rapid typing search only the final text:
                    // typing "abc" quickly runs one search for "abc", 350 ms after the last key.
                    searchJob?.cancel()
                    searchJob = lifecycleScope.launch {
                        // Debounce typing before searching
                        delay(350)
                        runSearch(
                            query = query,
                            sessionId = sessionId,
                            list = list,
                            categorySubtitle = categorySubtitle,
                            searchEmpty = searchEmpty,
                            progress = progress,
                        )
                    }
                }
            },
        )
    }

    private suspend fun runSearch(
        query: String,
        sessionId: String,
        list: RecyclerView,
        categorySubtitle: TextView,
        searchEmpty: TextView,
        progress: ProgressBar,
    ) {
        // Empty or one-character queries (after trimming) restore the category grid instead of
        // searching; "a" shows the grid, while "ab" searches.
        if (query.length < 2) {
            showCategoryGrid(list, categorySubtitle, searchEmpty)
            return
        }
        categorySubtitle.isVisible = false
        searchEmpty.isVisible = false
        progress.isVisible = true
        // A new layout manager is set on every search, even when the list is already linear.
        list.layoutManager = LinearLayoutManager(this)
        MusicUiHelper.tuneTrackList(list)
        MusicRepository.searchTracks(sessionId, query)
            .onSuccess { tracks ->
                progress.isVisible = false
                if (tracks.isEmpty()) {
                    searchEmpty.text = getString(R.string.music_search_empty, query)
                    searchEmpty.isVisible = true
                    // Dropping the adapter removes a previous query's results, so only the empty
                    // message remains.
                    list.adapter = null
                    trackAdapter = null
                } else {
                    searchEmpty.isVisible = false
                    trackAdapter = createStandardTrackAdapter(tracks, sessionId)
                    list.adapter = trackAdapter
                }
            }
            .onFailure {
                progress.isVisible = false
                // Shows the failure message in place of results, alongside a toast that uses the
                // generic string when there is no message.
                searchEmpty.text = it.message
                searchEmpty.isVisible = true
                Toast.makeText(this, it.message ?: getString(R.string.error_generic), Toast.LENGTH_LONG).show()
            }
    }

    /**
     * Restores the browse state: it hides the empty message, shows the pick prompt, rebuilds a
     * two-column grid, rebinds the stored category adapter and releases the track adapter.
     */
    private fun showCategoryGrid(list: RecyclerView, categorySubtitle: TextView, searchEmpty: TextView) {
        searchEmpty.isVisible = false
        categorySubtitle.isVisible = true
        categorySubtitle.setText(R.string.music_category_pick)
        list.layoutManager = GridLayoutManager(this, 2)
        list.adapter = categoryAdapter
        trackAdapter = null
    }

    /**
     * Binds category names to cards. The three named categories get fixed backgrounds and hint
     * texts; the rest share a four-entry gradient palette and a common tap hint. A click hands the
     * name back to the activity.
     */
    private class CategoryAdapter(
        private val items: List<String>,
        private val onClick: (String) -> Unit,
    ) : RecyclerView.Adapter<CategoryAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_music_category, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            val name = items[position]
            holder.name.text = name
            val bgRes = when (name) {
                "Favorieten" -> R.drawable.bg_category_gradient_favorites
                "Mijn playlists" -> R.drawable.bg_category_gradient_my_playlists
                "Playlists" -> R.drawable.bg_category_gradient_playlists
                else -> {
                    // Cycle the palette over the plain categories only, skipping the special ones
                    val genreIndex = items.take(position).count { it !in setOf("Favorieten", "Playlists", "Mijn playlists") }
                    val palette = intArrayOf(
                        R.drawable.bg_category_gradient_1,
                        R.drawable.bg_category_gradient_2,
                        R.drawable.bg_category_gradient_3,
                        R.drawable.bg_category_gradient_4,
                    )
                    // For example, with items Favorieten, Pop, Rock, Playlists, Jazz, "Jazz" at
                    // position 4 counts two plain names before it (Pop and Rock), so it gets
                    // gradient_3. A fifth plain category wraps back to gradient_1.
                    palette[genreIndex % palette.size]
                }
            }
            // Every bind sets the background explicitly, so recycled cards never keep another
            // category's gradient.
            holder.bg.setBackgroundResource(bgRes)
            holder.subtitle.text = when (name) {
                "Favorieten" -> holder.itemView.context.getString(R.string.music_favorites_card_hint)
                "Mijn playlists" -> holder.itemView.context.getString(R.string.music_my_playlists_hint)
                "Playlists" -> holder.itemView.context.getString(R.string.music_playlists_public_hint)
                else -> holder.itemView.context.getString(R.string.music_category_tap)
            }
            // The listener captures the name bound this time, so a recycled holder reports the
            // item it currently shows.
            holder.itemView.setOnClickListener { onClick(name) }
        }

        /**
         * The list is fixed at construction; new categories need a new adapter.
         */
        override fun getItemCount(): Int = items.size

        /**
         * Looks up the card's background, title and subtitle views once per inflated card.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val bg: FrameLayout = v.findViewById(R.id.music_category_bg)
            val name: TextView = v.findViewById(R.id.music_category_name)
            val subtitle: TextView = v.findViewById(R.id.music_category_subtitle)
        }
    }
}
