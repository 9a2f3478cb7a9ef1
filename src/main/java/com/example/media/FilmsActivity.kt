/*
 * Shows a films home screen for the signed-in session, built from one in-memory list of movies
 * that comes from a JSON copy in SharedPreferences and then from MoviesRepository. onCreate binds
 * the views, restores the kids-mode flag, renders the stored copy and starts the network load;
 * fetchMovies replaces cachedMovies and the stored copy, then calls applyCurrentFilter.
 * applyCurrentFilter is the one place that decides between an empty message and bindMovies, using
 * the shared state kidsModeEnabled, currentQuery and lastFilterKey. bindMovies fills the
 * last-added, continue-watching and per-genre horizontal rows in normal mode, or a single
 * three-column grid in kids mode, and tracks genre rows in two parallel maps so they can be
 * updated in place. Search input is debounced through a main-thread Handler, and onResume
 * refreshes watch progress and, at most every two minutes, the options menu with its admin badge.
 */
package com.example.media

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * All lateinit view fields are assigned in onCreate right after setContentView, so no method that
 * touches them may run before that point.
 */
class FilmsActivity : AppCompatActivity() {
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var error: TextView
    private lateinit var retry: View
    private lateinit var scroll: NestedScrollView
    private lateinit var content: LinearLayout
    private lateinit var genreContainer: LinearLayout

    private lateinit var sectionLastAdded: LinearLayout
    private lateinit var sectionContinue: LinearLayout
    private lateinit var recyclerLastAdded: RecyclerView
    private lateinit var recyclerContinue: RecyclerView
    private lateinit var lastAddedAdapter: StreamingCardAdapter
    private lateinit var continueAdapter: StreamingCardAdapter
    /**
     * Holds the adapter for each normal-mode genre row, keyed by genre name. It always has the
     * same keys as genreRowSections, so bindMovies can update a row in place or remove both the
     * adapter and its view together.
     */
    private val genreRowAdapters = LinkedHashMap<String, StreamingCardAdapter>()
    /**
     * Holds the inflated section view for each genre row, used to take that row out of
     * genreContainer when its genre no longer appears.
     */
    private val genreRowSections = LinkedHashMap<String, View>()

    /**
     * Holds the full, unfiltered list that every section is derived from. It stays null until the
     * stored copy or the network delivers a non-empty list, and goes back to null when the server
     * returns an empty list.
     */
    private var cachedMovies: List<Movie>? = null
    private var kidsModeEnabled = false
    /**
     * Makes sure the "showing cached data" hint is placed in the error view at most once, until a
     * successful network load resets it.
     */
    private var hasShownCachedFallback = false
    /**
     * Holds the trimmed search text; a blank value means no text filter is applied.
     */
    private var currentQuery: String = ""
    /**
     * Used only to debounce search, and cleared on submit, on close and in onDestroy so no stale
     * filter run stays queued.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Records the kids-mode and query combination of the last bind, so an unfiltered bind with an
     * unchanged key can reuse the existing genre rows instead of rebuilding them.
     */
    private var lastFilterKey: String? = null
    /**
     * Starting at 0 makes the first onResume always pass the interval check and rebuild the menu.
     */
    private var lastBadgeRefreshMs: Long = 0L

    companion object {
        private const val PREFS_CACHE = "films_cache"
        private const val KEY_MOVIES_CACHE = "movies_json"
        private const val KEY_KIDS_MODE_ENABLED = "kids_mode_enabled"
        /**
         * Sets how long typing must pause before the list is filtered.
         */
        private const val SEARCH_DEBOUNCE_MS = 350L
        /**
         * Sets the minimum gap between menu rebuilds in onResume, which is 120 000 ms, or two
         * minutes.
         */
        private const val BADGE_REFRESH_INTERVAL_MS = 120_000L

        /**
         * Returns copies of the cards with watchProgressFraction read again from
         * PlaybackProgressStore for each movie id, and leaves every other field as it was. This
         * lets the progress bars be updated without rebuilding the rows.
         */
        private fun withProgress(activity: Context, list: List<StreamingCardItem>): List<StreamingCardItem> =
            list.map { item ->
                item.copy(watchProgressFraction = PlaybackProgressStore.getWatchProgressFraction(activity, item.movie.id))
            }
    }


    /**
     * Reads a stored flag whose JSON type may vary. A number is true when its Int value is
     * nonzero, so 0.5 becomes 0 and gives false. A string is true only for the listed words after
     * trimming and lowercasing, so " Yes " gives true. Null or any other type gives false.
     */
    private fun parseBooleanFlexible(value: Any?): Boolean {
        return when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value.trim().lowercase() in setOf("1", "true", "yes", "ja")
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Turns off the light status-bar appearance, so the status-bar icons are drawn for a dark
        // background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_films)

        // With edge-to-edge drawing, content can run under the system bars, so the root is padded
        // by the system-bar insets. The insets are returned unconsumed, so child views still
        // receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.films_root)) { view, insets ->
            val systemBars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        // Hides the action bar title; the toolbar shows only its menu actions.
        supportActionBar?.setDisplayShowTitleEnabled(false)

        refresh = findViewById(R.id.films_refresh)
        progress = findViewById(R.id.films_progress)
        empty = findViewById(R.id.films_empty)
        error = findViewById(R.id.films_error)
        retry = findViewById(R.id.films_retry)
        scroll = findViewById(R.id.films_scroll)
        content = findViewById(R.id.films_content)
        genreContainer = findViewById(R.id.genre_container)

        sectionLastAdded = findViewById(R.id.section_last_added)
        sectionContinue = findViewById(R.id.section_continue)
        recyclerLastAdded = findViewById(R.id.recycler_last_added)
        recyclerContinue = findViewById(R.id.recycler_continue)
        lastAddedAdapter = StreamingCardAdapter()
        continueAdapter = StreamingCardAdapter()
        recyclerLastAdded.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerLastAdded.adapter = lastAddedAdapter
        // Keeps up to 14 off-screen item views in this row, so scrolling back to them does not
        // rebind them.
        recyclerLastAdded.setItemViewCacheSize(14)
        recyclerContinue.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        recyclerContinue.adapter = continueAdapter
        recyclerContinue.setItemViewCacheSize(14)

        // Clicks in both fixed rows open the same actions sheet that the genre rows use.
        lastAddedAdapter.onMovieClick = { movie -> openMovieSheet(movie) }
        continueAdapter.onMovieClick = { movie -> openMovieSheet(movie) }

        // The header is looked up with a safe call, so a layout without it simply has no click
        // target. Tapping it opens the full continue-watching collection.
        findViewById<View>(R.id.section_continue_header)?.setOnClickListener {
            openCollectionPage(mode = CollectionMoviesActivity.MODE_CONTINUE, title = getString(R.string.films_content_today))
        }

        refresh.setColorSchemeResources(R.color.streaming_red)
        // Pull-to-refresh and retry reload without the central spinner, because the swipe
        // indicator is already shown for a refresh.
        refresh.setOnRefreshListener { loadMovies(showInitialProgress = false) }
        retry.setOnClickListener { loadMovies(showInitialProgress = false) }

        // The kids-mode flag is stored in the same preferences file as the movie cache and
        // defaults to off.
        kidsModeEnabled = getSharedPreferences(PREFS_CACHE, MODE_PRIVATE).getBoolean(KEY_KIDS_MODE_ENABLED, false)
        // No menu item is passed, so the toolbar's menu is searched. Before the options menu is
        // inflated this finds nothing and returns, which is why onCreateOptionsMenu applies the
        // state again.
        updateKidsModeMenuState()

        // The stored copy is read before the network request starts.
        loadMoviesFromLocalCache()
        loadMovies(showInitialProgress = true)
    }

    /**
     * This runs again after every invalidateOptionsMenu call, which binds the account badge again
     * and reinstalls the search listeners.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_films, menu)
        updateKidsModeMenuState(menu.findItem(R.id.action_kids_mode))
        setupAccountActionView(menu.findItem(R.id.action_account))
        val searchItem = menu.findItem(R.id.action_search)
        // This is a safe cast, so if the action view is not a SearchView, all search hooks are
        // skipped.
        val searchView = searchItem.actionView as? SearchView
        searchView?.queryHint = getString(R.string.search_films)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting cancels any pending debounced run and filters at once with the submitted
            // text.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchHandler.removeCallbacksAndMessages(null)
                currentQuery = query.orEmpty().trim()
                applyCurrentFilter()
                return true
            }

            // Each keystroke replaces the pending run, so filtering happens once, 350 ms after the
            // last change. Typing "abc" quickly produces a single filter for "abc".
            override fun onQueryTextChange(newText: String?): Boolean {
                currentQuery = newText.orEmpty().trim()
                searchHandler.removeCallbacksAndMessages(null)
                searchHandler.postDelayed({ applyCurrentFilter() }, SEARCH_DEBOUNCE_MS)
                return true
            }
        })
        // Closing the search clears the query and shows the unfiltered rows. Returning false lets
        // the SearchView carry out its default close behavior.
        searchView?.setOnCloseListener {
            searchHandler.removeCallbacksAndMessages(null)
            currentQuery = ""
            applyCurrentFilter()
            false
        }
        return true
    }

    /**
     * Returns early when the account item has no action view. Otherwise the view opens the account
     * screen, and its badge is refreshed each time the menu is built.
     */
    private fun setupAccountActionView(accountItem: MenuItem?) {
        val actionView = accountItem?.actionView ?: return
        actionView.setOnClickListener {
            startActivity(Intent(this, AccountActivity::class.java))
        }
        val badge = actionView.findViewById<TextView>(R.id.menu_account_badge)
        refreshAdminRequestBadge(badge)
    }

    /**
     * Non-admins always have the badge hidden. For admins, the count is fetched in lifecycleScope,
     * so the request is cancelled if the activity is destroyed.
     */
    private fun refreshAdminRequestBadge(badgeView: TextView?) {
        if (badgeView == null) return
        if (!AuthRepository.isCurrentUserAdmin()) {
            badgeView.visibility = View.GONE
            return
        }
        lifecycleScope.launch {
            loadAdminRequestBadge(badgeView)
        }
    }

    /*
     * Shows the badge only for a positive open request count; failures count as zero.
     */
    private suspend fun loadAdminRequestBadge(badge: TextView) {
        val n = AuthRepository.getOpenMovieRequestCount().getOrNull() ?: 0
        badge.visibility = if (n > 0) View.VISIBLE else View.GONE
    }

    /**
     * Each handled item returns true to consume the event; any other id is passed to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_home -> {
            NavigationHelper.openHub(this)
            true
        }
        R.id.action_kids_mode -> {
            // Toggles the mode, which persists it, updates the menu item and filters the list
            // again.
            setKidsModeEnabled(!kidsModeEnabled)
            true
        }
        R.id.action_movie_request -> {
            showMovieRequestDialog()
            true
        }
        R.id.action_account -> {
            startActivity(Intent(this, AccountActivity::class.java))
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Without a session id, only the load-error toast is shown and the dialog never opens. The id
     * read here is the one later sent with the request.
     */
    private fun showMovieRequestDialog() {
        val sessionId = AuthRepository.sessionId()?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            Toast.makeText(this, R.string.films_load_error, Toast.LENGTH_SHORT).show()
            return
        }
        // Inflating through a ContextThemeWrapper gives the dialog's fields the dialog theme's
        // styling.
        val dialogView = LayoutInflater.from(
            ContextThemeWrapper(this, R.style.Theme_Media_AlertDialog)
        ).inflate(R.layout.dialog_movie_request, null)
        val titleLayout = dialogView.findViewById<TextInputLayout>(R.id.layout_request_title)
        val yearLayout = dialogView.findViewById<TextInputLayout>(R.id.layout_request_year)
        val titleInput = dialogView.findViewById<TextInputEditText>(R.id.input_request_title)
        val yearInput = dialogView.findViewById<TextInputEditText>(R.id.input_request_year)

        // The positive button gets a null listener here and its real handler later, because a
        // listener set through the builder dismisses the dialog on every click, even when
        // validation fails.
        val dialog = MaterialAlertDialogBuilder(
            this,
            R.style.Theme_Media_AlertDialog
        )
            .setTitle(R.string.movie_request_dialog_title)
            .setMessage(R.string.movie_request_dialog_message)
            .setView(dialogView)
            .setPositiveButton(R.string.movie_request_send, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        // Dialog buttons exist only once the dialog is shown, so their colors and the validating
        // click handler are set in the show listener.
        dialog.setOnShowListener {
            val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positive.setTextColor(ContextCompat.getColor(this, R.color.streaming_red))
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(this, R.color.streaming_text_muted))
            positive.setOnClickListener {
                // Errors from an earlier attempt are cleared first, so only the current problem is
                // shown.
                titleLayout.error = null
                yearLayout.error = null
                val title = titleInput.text?.toString()?.trim().orEmpty()
                val yearRaw = yearInput.text?.toString()?.trim().orEmpty()
                if (title.isEmpty()) {
                    titleLayout.error = getString(R.string.movie_request_title_required)
                    return@setOnClickListener
                }
                var year: Int? = null
                // The year is optional. When it is given, it must parse as an integer from 1888 to
                // 2100 inclusive: "2100" passes, while "1887" or "20x1" sets the year error and
                // keeps the dialog open.
                if (yearRaw.isNotEmpty()) {
                    val parsed = yearRaw.toIntOrNull()
                    if (parsed == null || parsed < 1888 || parsed > 2100) {
                        yearLayout.error = getString(R.string.movie_request_year_invalid)
                        return@setOnClickListener
                    }
                    year = parsed
                }
                // Disabling the button blocks a second submission while the request runs;
                // submitMovieRequest enables it again whatever the outcome.
                positive.isEnabled = false
                lifecycleScope.launch {
                    submitMovieRequest(sessionId, title, year, positive, dialog)
                }
            }
        }
        dialog.show()
    }

    /*
     * Submits a movie request with the title and the year, then re-enables the
     * positive button. Success shows a toast and dismisses the dialog; failure shows the error and
     * leaves the dialog open.
     */
    private suspend fun submitMovieRequest(
        sid: String,
        title: String,
        year: Int?,
        positive: Button,
        dialog: AlertDialog
    ) {
        val r = MovieRequestRepository.submit(sid, title, year)
        positive.isEnabled = true
        r.onSuccess {
            Toast.makeText(this, R.string.movie_request_success, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }.onFailure { e ->
            Toast.makeText(this, e.message ?: getString(R.string.movie_request_error), Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Progress-dependent rows are refreshed on every return to the screen, because playback
     * elsewhere may have changed progress. The menu, and with it the admin badge, is rebuilt only
     * when at least BADGE_REFRESH_INTERVAL_MS has passed.
     */
    override fun onResume() {
        super.onResume()
        refreshContinueWatchingSection()
        refreshVisibleMovieProgress()
        val now = System.currentTimeMillis()
        // For example, with lastBadgeRefreshMs at 0 the first resume always rebuilds the menu; a
        // resume 60 s later skips it, and one 130 s later rebuilds it.
        if (now - lastBadgeRefreshMs >= BADGE_REFRESH_INTERVAL_MS) {
            lastBadgeRefreshMs = now
            invalidateOptionsMenu()
        }
    }

    /**
     * Drops any queued debounced filter so it cannot run after the activity is gone.
     */
    override fun onDestroy() {
        searchHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Joins kids mode and the query into one key; for example, kids mode off with no query gives
     * "false|", and kids mode on with "cat" gives "true|cat".
     */
    private fun filterKey(): String = "$kidsModeEnabled|$currentQuery"

    /**
     * Resubmits the last-added row and every tracked genre row with fresh progress values, and
     * skips empty rows. The kids grid's adapter is not kept in genreRowAdapters, so it is not
     * touched here.
     */
    private fun refreshVisibleMovieProgress() {
        if (lastAddedAdapter.currentList.isNotEmpty()) {
            lastAddedAdapter.submitList(withProgress(this, lastAddedAdapter.currentList))
        }
        genreRowAdapters.values.forEach { adapter ->
            if (adapter.currentList.isNotEmpty()) {
                adapter.submitList(withProgress(this, adapter.currentList))
            }
        }
    }

    /**
     * Does nothing in kids mode or when no movies are cached. Cards follow the order of the stored
     * ids, and ids with no cached movie are dropped: ids [7, 3, 9] with only 3 and 9 cached give
     * cards for 3 and then 9.
     */
    private fun refreshContinueWatchingSection() {
        if (kidsModeEnabled) return
        // distinctBy keeps the first movie for each id, so the map holds exactly one movie per id.
        val allMovies = cachedMovies?.distinctBy { it.id }?.sortedByDescending { it.id }?.associateBy { it.id } ?: return
        val ids = PlaybackProgressStore.getContinueWatchingMovieIds(this)
        val movies = ids.mapNotNull { allMovies[it] }
        if (movies.isEmpty()) {
            sectionContinue.visibility = View.GONE
            return
        }
        sectionContinue.visibility = View.VISIBLE
        continueAdapter.submitList(
            movies.map { m ->
                StreamingCardItem(m, PlaybackProgressStore.getWatchProgressFraction(this, m.id))
            },
        )
    }

    private fun openMovieSheet(movie: Movie) {
        MovieActionsBottomSheet.newInstance(movie).show(supportFragmentManager, "movie_actions")
    }

    /**
     * Without a session id, the error is shown and both loading indicators are stopped instead of
     * calling the repository. Otherwise every state view is hidden, the spinner is shown on a
     * first load, and the fetch runs in lifecycleScope.
     */
    private fun loadMovies(showInitialProgress: Boolean) {
        val sessionId = AuthRepository.sessionId()
        if (sessionId.isNullOrBlank()) {
            showError(getString(R.string.films_load_error))
            if (showInitialProgress) progress.visibility = View.GONE
            refresh.isRefreshing = false
            return
        }

        if (showInitialProgress) progress.visibility = View.VISIBLE
        error.visibility = View.GONE
        retry.visibility = View.GONE
        empty.visibility = View.GONE
        // The scroll view stays hidden while loading; fetchMovies shows it again after a non-empty
        // success, or after a failure while cached movies exist.
        scroll.visibility = View.GONE

        lifecycleScope.launch {
            fetchMovies(sessionId)
        }
    }

    /*
     * Loads verified movies for a session id and updates the films screen from the result. An empty
     * list clears the in-memory and local caches and shows the empty message. A non-empty list
     * replaces both caches, warms posters and reapplies the current filter. On failure, an earlier
     * cached list stays visible with an error and a retry button; otherwise a full error is shown.
     */
    private suspend fun fetchMovies(sid: String) {
        val result = MoviesRepository.loadVerifiedMovies(sid)

        // Loading indicators stop before either branch, so every outcome ends loading.
        progress.visibility = View.GONE
        // Stopping the swipe indicator here also covers loads started from retry or
        // pull-to-refresh.
        refresh.isRefreshing = false

        result
            .onSuccess { list ->
                if (list.isEmpty()) {
                    cachedMovies = null
                    saveMoviesToLocalCache(emptyList())
                    empty.text = getString(R.string.films_empty)
                    empty.visibility = View.VISIBLE
                    scroll.visibility = View.GONE
                    content.visibility = View.GONE
                } else {
                    cachedMovies = list
                    saveMoviesToLocalCache(list)
                    PosterCacheWarmer.warmPriority(applicationContext, list)
                    // Resets the flag so the cached-data hint may be shown again after a later
                    // successful load.
                    hasShownCachedFallback = false
                    empty.visibility = View.GONE
                    scroll.visibility = View.VISIBLE
                    content.visibility = View.VISIBLE
                    // The list goes through applyCurrentFilter rather than straight to bindMovies,
                    // so kids mode and any active query also apply to the fresh data.
                    applyCurrentFilter()
                }
            }
            .onFailure { e ->
                if (!cachedMovies.isNullOrEmpty()) {
                    error.text = getString(R.string.films_load_error_cached)
                    error.visibility = View.VISIBLE
                    retry.visibility = View.VISIBLE
                    scroll.visibility = View.VISIBLE
                    content.visibility = View.VISIBLE
                } else {
                    showError(e.message ?: getString(R.string.films_load_error))
                }
            }
    }

    /**
     * Does nothing before any movies are cached. Kids mode first splits the list; a blank query
     * then binds all remaining movies, possibly reusing genre rows, while a non-blank query keeps
     * only title or genre matches and always rebuilds the rows.
     */
    private fun applyCurrentFilter() {
        val source = cachedMovies ?: return
        // The two modes never share a movie: kids mode keeps only movies with isKidsMovie set, and
        // normal mode keeps only the others.
        val baseMovies = if (kidsModeEnabled) source.filter { it.isKidsMovie } else source.filter { !it.isKidsMovie }

        if (baseMovies.isEmpty()) {
            empty.text = getString(if (kidsModeEnabled) R.string.films_empty_kids else R.string.films_empty)
            empty.visibility = View.VISIBLE
            error.visibility = View.GONE
            retry.visibility = View.GONE
            scroll.visibility = View.GONE
            content.visibility = View.GONE
            return
        }

        if (currentQuery.isBlank()) {
            empty.text = getString(if (kidsModeEnabled) R.string.films_empty_kids else R.string.films_empty)
            val newKey = filterKey()
            // Rows are reused only when the key matches the previous bind and rows already exist,
            // such as after a refresh with the same mode and no query. Toggling kids mode, or
            // clearing a query (from "false|abc" to "false|"), changes the key and forces a full
            // rebuild.
            val reuse = newKey == lastFilterKey && genreRowAdapters.isNotEmpty()
            lastFilterKey = newKey
            bindMovies(baseMovies, reuseGenreSections = reuse)
            return
        }

        // Matching is a case-insensitive substring test on the title or the raw genre string. The
        // query "act" matches a genre of "Action, Drama", while a movie with a null genre can
        // match only by its title.
        val query = currentQuery.lowercase()
        val filtered = baseMovies.filter { movie ->
            movie.title.lowercase().contains(query) || movie.genre?.lowercase()?.contains(query) == true
        }

        // With no match, the empty text names the query and the list is hidden until a later
        // filter finds movies.
        if (filtered.isEmpty()) {
            empty.text = getString(R.string.films_empty_search, currentQuery)
            empty.visibility = View.VISIBLE
            error.visibility = View.GONE
            retry.visibility = View.GONE
            scroll.visibility = View.GONE
            content.visibility = View.GONE
        } else {
            empty.text = getString(if (kidsModeEnabled) R.string.films_empty_kids else R.string.films_empty)
            lastFilterKey = filterKey()
            // The key is recorded here too, so clearing the query afterwards is seen as a change.
            bindMovies(filtered, reuseGenreSections = false)
        }
    }

    /**
     * In kids mode, renders one grid of every given movie. Otherwise it fills last-added and
     * continue-watching from the whole cache, and one horizontal row per genre from the given
     * list.
     */
    private fun bindMovies(movies: List<Movie>, reuseGenreSections: Boolean = false) {
        // Duplicate ids are dropped, keeping the first occurrence, and the rest are ordered by
        // descending id.
        val sortedMovies = movies.distinctBy { it.id }.sortedByDescending { it.id }
        // A filter that matched nothing hid the list behind the empty text; movies to show bring
        // the list back.
        if (empty.visibility == View.VISIBLE) {
            empty.visibility = View.GONE
            scroll.visibility = View.VISIBLE
            content.visibility = View.VISIBLE
        }

        // Kids mode drops all genre row state and hides both fixed rows, then builds one section
        // with a three-column grid. Its adapter is not tracked, so a later bind always rebuilds
        // it.
        if (kidsModeEnabled) {
            genreRowAdapters.clear()
            genreRowSections.clear()
            sectionLastAdded.visibility = View.GONE
            sectionContinue.visibility = View.GONE
            genreContainer.removeAllViews()

            if (sortedMovies.isNotEmpty()) {
                val inflater = LayoutInflater.from(this)
                val section = inflater.inflate(R.layout.include_genre_section, genreContainer, false)
                val title = section.findViewById<TextView>(R.id.genre_title)
                val recycler = section.findViewById<RecyclerView>(R.id.genre_recycler)
                val adapter = StreamingCardAdapter()
                adapter.onMovieClick = { movie -> openMovieSheet(movie) }

                title.text = getString(R.string.films_kids_heading)
                recycler.layoutManager = GridLayoutManager(this, 3)
                recycler.adapter = adapter
                adapter.submitList(sortedMovies.map { m -> StreamingCardItem(m, PlaybackProgressStore.getWatchProgressFraction(this, m.id)) })
                genreContainer.addView(section)
            }
            return
        }

        // Last added and Continue watching are shown on the home page.
        val nonKidsForLastAdded = cachedMovies.orEmpty().filter { !it.isKidsMovie }
        // Last-added is built from the whole non-kids cache, not from the filtered list, so a
        // search never changes it. It holds the 10 highest ids; for example, with ids 1 to 25
        // cached, it shows 25 down to 16.
        val lastAdded = nonKidsForLastAdded.distinctBy { it.id }.sortedByDescending { it.id }.take(10)
        if (lastAdded.isEmpty()) {
            sectionLastAdded.visibility = View.GONE
        } else {
            sectionLastAdded.visibility = View.VISIBLE
            lastAddedAdapter.submitList(lastAdded.map { m -> StreamingCardItem(m, PlaybackProgressStore.getWatchProgressFraction(this, m.id)) })
        }

        // Continue-watching ids are looked up in the whole cache, kids movies included, and fall
        // back to this call's list only when the cache is empty.
        val baseForContinue = (cachedMovies.orEmpty().distinctBy { it.id }.sortedByDescending { it.id }).ifEmpty { sortedMovies }
        val allMovies = baseForContinue.associateBy { it.id }
        val ids = PlaybackProgressStore.getContinueWatchingMovieIds(this)
        val continueMovies = ids.mapNotNull { allMovies[it] }
        if (continueMovies.isEmpty()) {
            sectionContinue.visibility = View.GONE
        } else {
            sectionContinue.visibility = View.VISIBLE
            continueAdapter.submitList(
                continueMovies.map { m ->
                    StreamingCardItem(m, PlaybackProgressStore.getWatchProgressFraction(this, m.id))
                },
            )
        }

        // Groups movies by each of their genre tags, so a movie tagged Action and Drama appears in
        // both rows. The id check stops a repeated tag from adding it twice to one row, and a
        // movie whose genreTags() is empty appears in no genre row.
        val movieGenreMap = linkedMapOf<String, MutableList<Movie>>()
        sortedMovies.forEach { movie ->
            movie.genreTags().forEach { genre ->
                val list = movieGenreMap.getOrPut(genre) { mutableListOf() }
                if (!list.any { it.id == movie.id }) list += movie
            }
        }
        // Genres sort case-insensitively, with ties broken by exact comparison, so "action",
        // "Drama" and "Action" become "Action", "action", "Drama".
        val sortedGenres = movieGenreMap.keys.sortedWith(compareBy<String> { it.lowercase() }.thenBy { it })

        val sortedGenreSet = sortedGenres.toSet()
        // A full rebuild removes every row. In reuse mode, only rows whose genre is no longer
        // present are removed, and the views of the remaining rows are kept.
        if (!reuseGenreSections) {
            genreRowAdapters.clear()
            genreRowSections.clear()
            genreContainer.removeAllViews()
        } else {
            val genresToRemove = genreRowAdapters.keys.filter { it !in sortedGenreSet }
            genresToRemove.forEach { g ->
                genreRowSections.remove(g)?.let { view -> genreContainer.removeView(view) }
                genreRowAdapters.remove(g)
            }
        }

        val inflater = LayoutInflater.from(this)
        sortedGenres.forEach { genre ->
            val movies = movieGenreMap[genre] ?: return@forEach
            if (movies.isEmpty()) return@forEach

            val sortedList = movies.sortedByDescending { it.id }
                .map { StreamingCardItem(it, PlaybackProgressStore.getWatchProgressFraction(this, it.id)) }

            // An existing row just receives the new list and stays where it is in the container.
            // Rows for new genres are inflated and appended after the rows already there.
            val existingAdapter = genreRowAdapters[genre]
            if (existingAdapter != null) {
                existingAdapter.submitList(sortedList)
                return@forEach
            }

            val section = inflater.inflate(R.layout.include_genre_section, genreContainer, false)
            val title = section.findViewById<TextView>(R.id.genre_title)
            val header = section.findViewById<View>(R.id.genre_header)
            val recycler = section.findViewById<RecyclerView>(R.id.genre_recycler)
            val adapter = StreamingCardAdapter()
            adapter.onMovieClick = { movie -> openMovieSheet(movie) }

            title.text = genre
            // The header is optional in the section layout; when present, it opens the collection
            // page filtered to this genre.
            header?.setOnClickListener { openCollectionPage(mode = CollectionMoviesActivity.MODE_GENRE, title = genre, genre = genre) }
            recycler.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
            recycler.setItemViewCacheSize(10)
            // All genre rows share one recycled view pool, so card views that leave one row can be
            // reused by another.
            recycler.setRecycledViewPool(sharedGenreViewPool)
            recycler.adapter = adapter
            adapter.submitList(sortedList)
            genreRowAdapters[genre] = adapter
            genreRowSections[genre] = section
            genreContainer.addView(section)
        }
    }

    /**
     * Shows the full error state, with the message and retry visible and the empty text and
     * content hidden.
     */
    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
        retry.visibility = View.VISIBLE
        empty.visibility = View.GONE
        scroll.visibility = View.GONE
        content.visibility = View.GONE
    }

    /**
     * The genre extra is added only when it is non-blank, so the continue-watching page gets just
     * a mode and a title.
     */
    private fun openCollectionPage(mode: String, title: String, genre: String? = null) {
        val intent = Intent(this, CollectionMoviesActivity::class.java)
            .putExtra(CollectionMoviesActivity.EXTRA_MODE, mode)
            .putExtra(CollectionMoviesActivity.EXTRA_TITLE, title)
        if (!genre.isNullOrBlank()) intent.putExtra(CollectionMoviesActivity.EXTRA_GENRE, genre)
        startActivity(intent)
    }

    /**
     * Keeps up to 24 recycled views of view type 0. Property initializers run when the activity is
     * constructed, so the pool exists before bindMovies is first called from onCreate.
     */
    private val sharedGenreViewPool = RecyclerView.RecycledViewPool().apply {
        setMaxRecycledViews(0, 24)
    }

    /**
     * Rebuilds movies from the stored JSON array. Entries that are not objects, or that have an id
     * of 0 or less or a blank title, are skipped; for example, {"id":0,"title":"X"} is dropped.
     * Missing or blank optional strings become null, and any parse exception discards the whole
     * stored copy without a message.
     */
    private fun loadMoviesFromLocalCache() {
        val cachePrefs = getSharedPreferences(PREFS_CACHE, MODE_PRIVATE)
        val rawCache = cachePrefs.getString(KEY_MOVIES_CACHE, null) ?: return
        try {
            val jsonArray = JSONArray(rawCache)
            val cacheMovies = ArrayList<Movie>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                val itemJson = jsonArray.optJSONObject(i) ?: continue
                val movieId = itemJson.optInt("id", 0)
                val movieTitle = itemJson.optString("title", "").trim()
                if (movieId <= 0 || movieTitle.isBlank()) continue
                cacheMovies.add(
                    Movie(
                        id = movieId,
                        title = movieTitle,
                        year = if (itemJson.has("year") && !itemJson.isNull("year")) itemJson.optInt("year") else null,
                        genre = itemJson.optString("genre", "").takeIf { it.isNotBlank() },
                        description = itemJson.optString("description", "").takeIf { it.isNotBlank() },
                        posterUrl = itemJson.optString("posterUrl", "").takeIf { it.isNotBlank() },
                        rating = if (itemJson.has("rating") && !itemJson.isNull("rating")) itemJson.optDouble("rating", Double.NaN).takeIf { !it.isNaN() } else null,
                        hlsPath = itemJson.optString("hlsPath", "").takeIf { it.isNotBlank() },
                        conversionStatus = itemJson.optString("conversionStatus", "").takeIf { it.isNotBlank() },
                        hasSubtitle = itemJson.optBoolean("hasSubtitle", false),
                        isKidsMovie = parseBooleanFlexible(itemJson.opt("isKidsMovie")),
                    ),
                )
            }
            // Only a non-empty result replaces cachedMovies and is drawn. The error view is reused
            // once as a hint that cached data is shown while loading.
            if (cacheMovies.isNotEmpty()) {
                cachedMovies = cacheMovies
                PosterCacheWarmer.warmPriority(applicationContext, cacheMovies)
                empty.visibility = View.GONE
                scroll.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                applyCurrentFilter()
                if (!hasShownCachedFallback) {
                    error.text = getString(R.string.films_cached_loading_hint)
                    error.visibility = View.VISIBLE
                    hasShownCachedFallback = true
                }
            }
        } catch (_: Exception) {
            // An unreadable cache is ignored.
        }
    }

    /**
     * Writes one object per movie using the same keys the loader reads. JSONObject.put with a null
     * value removes the key, so null fields are simply absent and read back as null. apply() saves
     * asynchronously.
     */
    private fun saveMoviesToLocalCache(movies: List<Movie>) {
        val jsonArray = JSONArray()
        movies.forEach { movie ->
            val obj = JSONObject().apply {
                put("id", movie.id)
                put("title", movie.title)
                put("year", movie.year)
                put("genre", movie.genre)
                put("description", movie.description)
                put("posterUrl", movie.posterUrl)
                put("rating", movie.rating)
                put("hlsPath", movie.hlsPath)
                put("conversionStatus", movie.conversionStatus)
                put("hasSubtitle", movie.hasSubtitle)
                put("isKidsMovie", movie.isKidsMovie)
            }
            jsonArray.put(obj)
        }
        getSharedPreferences(PREFS_CACHE, MODE_PRIVATE)
            .edit()
            .putString(KEY_MOVIES_CACHE, jsonArray.toString())
            .apply()
    }

    /**
     * The flag is saved first, then the menu is updated and the list is filtered again; the
     * changed filter key forces the genre rows to be rebuilt.
     */
    private fun setKidsModeEnabled(enabled: Boolean) {
        kidsModeEnabled = enabled
        getSharedPreferences(PREFS_CACHE, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_KIDS_MODE_ENABLED, enabled)
            .apply()
        updateKidsModeMenuState()
        applyCurrentFilter()
        Toast.makeText(this, getString(if (enabled) R.string.menu_kids_mode_on else R.string.menu_kids_mode_off), Toast.LENGTH_SHORT).show()
    }

    /**
     * Uses the given item, or else looks in the toolbar's menu, and returns silently when neither
     * is available.
     */
    private fun updateKidsModeMenuState(item: MenuItem? = null) {
        val kidsMenuItem = item ?: findViewById<MaterialToolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_kids_mode) ?: return
        kidsMenuItem.isChecked = kidsModeEnabled
        kidsMenuItem.title = getString(if (kidsModeEnabled) R.string.menu_kids_mode_on else R.string.menu_kids_mode_off)

        // Tint icon manually
        val tint = if (kidsModeEnabled) Color.WHITE else 0xFF666666.toInt()
        // mutate() gives this item its own drawable state, so the tint does not change other users
        // of the same icon; the alpha is also set to fully opaque.
        kidsMenuItem.icon?.mutate()?.setTint(tint)
        kidsMenuItem.icon?.alpha = 255
    }
}
