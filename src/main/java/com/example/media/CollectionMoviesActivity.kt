/*
 * Shows a three-column grid of movies picked either by genre or from the continue-watching list,
 * chosen through intent extras. onCreate sets up insets, the toolbar and the adapter, then calls
 * loadCollection. loadCollection needs a session id and fetches verified movies inside
 * lifecycleScope. filterCollection narrows that result by EXTRA_MODE, and showMovies pairs each
 * movie with its stored watch fraction for the adapter. Every error or empty result goes through
 * showEmpty, which clears the grid and shows a message.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.launch

/**
 * List of movies for one genre or for "Continue watching".
 */
class CollectionMoviesActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    private lateinit var progress: ProgressBar
    private lateinit var adapter: StreamingCardAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // With light appearance turned off, status bar icons are drawn light-coloured.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_collection_movies)

        val root = findViewById<android.view.View>(R.id.collection_root)
        // Edge-to-edge lets content run under the system bars, so the root is padded by their
        // insets; the insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(left = bars.left, top = bars.top, right = bars.right, bottom = bars.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.collection_toolbar)
        // A missing or blank title falls back to the films menu string.
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { getString(R.string.menu_films) }
        toolbar.title = title
        toolbar.setNavigationOnClickListener { finish() }

        recycler = findViewById(R.id.collection_recycler)
        empty = findViewById(R.id.collection_empty)
        progress = findViewById(R.id.collection_progress)
        adapter = StreamingCardAdapter().apply {
            // Tapping a card opens the actions bottom sheet for that movie.
            onMovieClick = { movie ->
                MovieActionsBottomSheet.newInstance(movie)
                    .show(supportFragmentManager, "movie_actions")
            }
        }
        recycler.layoutManager = GridLayoutManager(this, 3)
        recycler.adapter = adapter

        loadCollection()
    }

    private fun loadCollection() {
        val sid = AuthRepository.sessionId()
        // Without a session id no request is made and the load error text is shown at once.
        if (sid.isNullOrBlank()) {
            showEmpty(getString(R.string.films_load_error))
            return
        }
        progress.visibility = View.VISIBLE
        empty.visibility = View.GONE
        // The coroutine is tied to the activity lifecycle; both branches hide the progress bar
        // first, and failure prefers the exception's own message.
        lifecycleScope.launch {
            MoviesRepository.loadVerifiedMovies(sid).fold(
                onSuccess = { movies ->
                    progress.visibility = View.GONE
                    showMovies(filterCollection(movies))
                },
                onFailure = { e ->
                    progress.visibility = View.GONE
                    showEmpty(e.message ?: getString(R.string.films_load_error))
                }
            )
        }
    }

    private fun filterCollection(movies: List<Movie>): List<Movie> {
        // A missing or unknown mode yields an empty list, which shows the empty-collection text.
        return when (intent.getStringExtra(EXTRA_MODE)) {
            MODE_CONTINUE -> {
                // The result keeps the stored id order and drops ids that are not among the loaded
                // movies, e.g. stored ids [7, 3, 9] with only 3 and 7 loaded give [7, 3].
                val ids = PlaybackProgressStore.getContinueWatchingMovieIds(this)
                val byId = movies.associateBy { it.id }
                ids.mapNotNull { byId[it] }
            }
            MODE_GENRE -> {
                // The genre check ignores case: the extra is trimmed and lowercased, then compared
                // with each lowercased tag; kids movies are excluded and higher ids come first.
                val g = intent.getStringExtra(EXTRA_GENRE).orEmpty().trim().lowercase()
                movies.asSequence()
                    .filter { !it.isKidsMovie }
                    .filter { m -> m.genreTags().any { it.lowercase() == g } }
                    .sortedByDescending { it.id }
                    .toList()
            }
            else -> emptyList()
        }
    }

    private fun showMovies(list: List<Movie>) {
        // An empty filtered list shows the collection-empty message instead of an empty grid.
        if (list.isEmpty()) {
            showEmpty(getString(R.string.collection_empty))
            return
        }
        empty.visibility = View.GONE
        // Each card carries the watch progress fraction stored for its movie id.
        adapter.submitList(
            list.map { m ->
                StreamingCardItem(
                    m,
                    PlaybackProgressStore.getWatchProgressFraction(this, m.id)
                )
            }
        )
    }

    private fun showEmpty(message: String) {
        // The adapter is cleared so stale cards never remain beside the message.
        adapter.submitList(emptyList())
        empty.text = message
        empty.visibility = View.VISIBLE
    }

    companion object {
        /**
         * MODE_GENRE and EXTRA_GENRE hold the same string, but one is a value of EXTRA_MODE and
         * the other is an extra key.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_MODE = "mode"
        const val EXTRA_GENRE = "genre"
        const val MODE_GENRE = "genre"
        const val MODE_CONTINUE = "continue"
    }
}
