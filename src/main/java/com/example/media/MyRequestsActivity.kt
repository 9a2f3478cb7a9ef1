/*
 * Shows the signed-in user's movie requests in a pull-to-refresh list, where open requests can be
 * cancelled after a confirmation dialog and added ones can be played. onCreate sets up insets, the
 * toolbar, the adapter and the refresh gesture, then calls load. load runs on the lifecycle scope:
 * it fills cachedMovies with verified movies, then fetches the user's requests into the adapter.
 * The watch path matches a request to a cached movie and opens the player only if that movie can
 * stream. The adapter keeps its own copy of the requests and turns each status string into a
 * label, a style and button visibility.
 */
package com.example.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch

class MyRequestsActivity : AppCompatActivity() {
    private lateinit var adapter: MyRequestsAdapter
    /**
     * Written by load and openMovieForRequest and searched by findMovie. A failed fetch leaves the
     * last successful list in place, so empty means nothing has loaded yet or the server returned
     * no movies.
     */
    private var cachedMovies: List<Movie> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Content is drawn under the status bar, so this sets the status bar icons for a dark
        // background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_my_requests)

        val root = findViewById<android.view.View>(R.id.my_requests_root)
        // Pads the root by the system bar insets and returns the insets unconsumed, so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
            val sys = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(sys.left, sys.top, sys.right, sys.bottom)
            windowInsets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        NavigationHelper.setupToolbarWithHome(toolbar, this, getString(R.string.my_requests_title))
        NavigationHelper.inflateToolbarMenu(toolbar, R.menu.menu_toolbar_home)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        val refresh = findViewById<SwipeRefreshLayout>(R.id.my_requests_refresh)
        val progress = findViewById<ProgressBar>(R.id.my_requests_progress)
        val emptyState = findViewById<android.view.View>(R.id.my_requests_empty)
        val list = findViewById<RecyclerView>(R.id.my_requests_list)

        // The session id is read when the user confirms, not when the row is bound. A successful
        // cancel reloads the list without the full-screen loader. A failure shows the exception's
        // message in a toast, and that message may be null.
        adapter = MyRequestsAdapter(
            onCancel = { item ->
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.my_requests_cancel)
                    .setMessage(getString(R.string.my_requests_cancel_confirm, item.title))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.my_requests_cancel) { _, _ ->
                        val sid = AuthRepository.sessionId().orEmpty()
                        // Runs on lifecycleScope, so the request and the reload are dropped if the
                        // activity is destroyed.
                        lifecycleScope.launch {
                            val res = MovieRequestRepository.cancel(sid, item.id)
                            if (res.isSuccess) {
                                load(refresh, progress, emptyState, showLoader = false)
                            } else {
                                Toast.makeText(
                                    this@MyRequestsActivity,
                                    res.exceptionOrNull()?.message,
                                    Toast.LENGTH_LONG,
                                ).show()
                            }
                        }
                    }
                    .show()
            },
            onWatch = { item -> openMovieForRequest(item) },
        )

        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        refresh.setColorSchemeResources(R.color.streaming_red)
        // The swipe gesture shows its own spinner, so the progress bar stays hidden here; load
        // clears isRefreshing when it finishes.
        refresh.setOnRefreshListener {
            load(refresh, progress, emptyState, showLoader = false)
        }

        // The first load is the only caller that shows the progress bar.
        load(refresh, progress, emptyState, showLoader = true)
    }

    /**
     * Both fetches run one after the other in a single coroutine, with movies first so
     * cachedMovies is ready before any row can be tapped. A failed request list is shown the same
     * way as an empty one: no rows plus the empty state.
     */
    private fun load(
        refresh: SwipeRefreshLayout,
        progress: ProgressBar,
        emptyState: android.view.View,
        showLoader: Boolean,
    ) {
        val sid = AuthRepository.sessionId().orEmpty()
        // When showLoader is false, the progress bar is left as it is; it is only hidden at the
        // end.
        if (showLoader) progress.visibility = android.view.View.VISIBLE

        lifecycleScope.launch {
            // Failure is ignored here, and the previous cache is kept.
            MoviesRepository.loadVerifiedMovies(sid).onSuccess { cachedMovies = it }

            MovieRequestRepository.listMine(sid)
                .onSuccess { items ->
                    adapter.submit(items)
                    emptyState.visibility = if (items.isEmpty()) {
                        android.view.View.VISIBLE
                    } else {
                        android.view.View.GONE
                    }
                }
                .onFailure {
                    // Clears the rows left from an earlier load, so a failed reload does not keep
                    // showing old requests.
                    adapter.submit(emptyList())
                    emptyState.visibility = android.view.View.VISIBLE
                }

            // Reached after both results, on success or failure, so neither spinner is left
            // running.
            progress.visibility = android.view.View.GONE
            refresh.isRefreshing = false
        }
    }

    private fun openMovieForRequest(item: UserMovieRequest) {
        lifecycleScope.launch {
            // Fetches again only when the cache is empty. If this fetch also fails, findMovie
            // returns null and the not-found toast is shown.
            if (cachedMovies.isEmpty()) {
                val sid = AuthRepository.sessionId().orEmpty()
                MoviesRepository.loadVerifiedMovies(sid).onSuccess { cachedMovies = it }
            }

            val movie = findMovie(item)

            if (movie == null) {
                Toast.makeText(
                    this@MyRequestsActivity,
                    R.string.my_requests_movie_not_found,
                    Toast.LENGTH_LONG,
                ).show()
                return@launch
            }

            if (!movie.canStream()) {
                Toast.makeText(
                    this@MyRequestsActivity,
                    R.string.movie_stream_unavailable,
                    Toast.LENGTH_LONG,
                ).show()
                return@launch
            }

            // The session id is read again and built into the stream URL together with the movie
            // id.
            val sid = AuthRepository.sessionId().orEmpty()
            PlayerActivity.start(
                this@MyRequestsActivity,
                movie.title,
                PosterUrls.hlsStreamEntryUrl(movie.id, sid),
                movie.id,
                movie.hasSubtitle,
            )
        }
    }

    /**
     * Tries three passes in order. First, an exact linkedMovieId match; if the id is set but not
     * cached, it falls through. Second, a trimmed, case-insensitive title plus year match, where a
     * null request year accepts any year. Third, a title-only match. Example: request " Heat "
     * 1995 with cached "Heat" 1986 and "heat" 1995 gives the 1995 movie in the second pass. A
     * request for 2001 would get "Heat" 1986 from the third pass.
     */
    private fun findMovie(item: UserMovieRequest): Movie? {
        item.linkedMovieId?.let { linkedId ->
            cachedMovies.firstOrNull { m -> m.id == linkedId }?.let { return it }
        }
        val title = item.title.trim().lowercase()
        // Prefer a title and year match, then fall back to the title alone.
        return cachedMovies.firstOrNull { m ->
            m.title.trim().lowercase() == title &&
                (item.year == null || m.year == item.year)
        } ?: cachedMovies.firstOrNull { m ->
            m.title.trim().lowercase() == title
        }
    }

    /**
     * Row callbacks come from the activity, which owns the dialog, the network calls and
     * navigation.
     */
    private class MyRequestsAdapter(
        private val onCancel: (UserMovieRequest) -> Unit,
        private val onWatch: (UserMovieRequest) -> Unit,
    ) : RecyclerView.Adapter<MyRequestsAdapter.VH>() {
        private val items = mutableListOf<UserMovieRequest>()

        /**
         * Copies the given elements into the adapter's own list, so later changes to the caller's
         * list are not seen. Then every row is redrawn.
         */
        fun submit(list: List<UserMovieRequest>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_my_request, parent, false)
            return VH(v)
        }

        override fun onBindViewHolder(holder: VH, position: Int) {
            holder.bind(items[position])
        }

        inner class VH(view: android.view.View) : RecyclerView.ViewHolder(view) {
            private val title: TextView = view.findViewById(R.id.my_request_title)
            private val status: TextView = view.findViewById(R.id.my_request_status)
            private val date: TextView = view.findViewById(R.id.my_request_date)
            private val watch: MaterialButton = view.findViewById(R.id.my_request_watch)
            private val cancel: MaterialButton = view.findViewById(R.id.my_request_cancel)

            /**
             * A missing year is shown as "-", for example "Heat (-)". Only "added" shows Watch and
             * only "open" shows Cancel; any other status hides both. Listeners are set again on
             * every bind because holders are reused for different items.
             */
            fun bind(item: UserMovieRequest) {
                val yr = item.year?.toString() ?: "-"
                title.text = "${item.title} ($yr)"

                status.text = statusLabel(item)
                applyStatusStyle(item.status)
                date.text = item.createdAt.orEmpty()

                watch.visibility = if (item.status == "added") {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }

                cancel.visibility = if (item.status == "open") {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }

                watch.setOnClickListener { onWatch(item) }
                cancel.setOnClickListener { onCancel(item) }
            }

            /**
             * Unknown status strings are shown as they are, not translated.
             */
            private fun statusLabel(item: UserMovieRequest): String {
                val ctx = itemView.context
                return when (item.status) {
                    "open" -> ctx.getString(R.string.my_requests_status_open)
                    "added" -> ctx.getString(R.string.my_requests_status_added)
                    "unavailable" -> ctx.getString(R.string.my_requests_status_unavailable)
                    "cancelled" -> ctx.getString(R.string.my_requests_status_cancelled)
                    else -> item.status
                }
            }

            /**
             * Unknown statuses get the cancelled style, so a reused holder never keeps the colours
             * of its previous item.
             */
            private fun applyStatusStyle(statusKey: String) {
                val ctx = itemView.context
                val (bgRes, colorRes) = when (statusKey) {
                    "open" -> R.drawable.bg_status_open to R.color.status_open
                    "added" -> R.drawable.bg_status_added to R.color.status_added
                    "unavailable" ->
                        R.drawable.bg_status_unavailable to R.color.status_unavailable
                    "cancelled" ->
                        R.drawable.bg_status_cancelled to R.color.status_cancelled
                    else -> R.drawable.bg_status_cancelled to R.color.status_cancelled
                }
                status.setBackgroundResource(bgRes)
                status.setTextColor(ctx.getColor(colorRes))
            }
        }
    }
}
