/*
 * Shows a list of live streams fetched with the stored session id, supports pull-to-refresh, and
 * opens the player when a stream is tapped. onCreate sets up insets, the toolbar, the views and
 * the adapter, then shows a one-time notice and starts the first load. loadStreams runs the fetch
 * in lifecycleScope with a 45 second limit and turns a timeout or a thrown exception into a failed
 * Result. It then shows the list, the empty text or the error text. showError handles both the
 * missing-session case and load failures.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.view.WindowManager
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class LiveActivity : AppCompatActivity() {
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var recycler: RecyclerView
    private lateinit var empty: TextView
    private lateinit var error: TextView
    private lateinit var progress: ProgressBar
    private lateinit var adapter: LiveStreamsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_live)

        // Edge-to-edge lets content draw under the system bars, so the root is padded by their
        // insets. Returning the insets unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.live_root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.title = getString(R.string.screen_live)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        refresh = findViewById(R.id.live_refresh)
        recycler = findViewById(R.id.live_recycler)
        empty = findViewById(R.id.live_empty)
        error = findViewById(R.id.live_error)
        progress = findViewById(R.id.live_progress)

        adapter =
            LiveStreamsAdapter().apply {
                // A stream whose playback URL is null or blank only shows a toast. Otherwise the
                // player opens in live mode with 0 as the fourth argument.
                onStreamClick = { item ->
                    val playbackUrl = item.playbackUrl()
                    if (playbackUrl.isNullOrBlank()) {
                        Toast.makeText(this@LiveActivity, R.string.live_no_url, Toast.LENGTH_LONG).show()
                    } else {
                        PlayerActivity.start(
                            this@LiveActivity,
                            title = item.title,
                            streamUrl = playbackUrl,
                            0,
                            isLive = true,
                        )
                    }
                }
            }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        refresh.setColorSchemeResources(R.color.streaming_red)
        // Pull-to-refresh skips the centre progress bar because the refresh spinner is already
        // showing.
        refresh.setOnRefreshListener { loadStreams(showProgress = false) }

        maybeShowLiveWorkInProgressDialog()

        loadStreams(showProgress = true)
    }

    private fun maybeShowLiveWorkInProgressDialog() {
        val prefs = getSharedPreferences(PREFS_UI, MODE_PRIVATE)
        // Returns early once the OK button has stored the flag, so the notice is skipped on later
        // visits.
        if (prefs.getBoolean(KEY_LIVE_WIP_SEEN, false)) return
        val dialog =
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.live_wip_title)
                .setMessage(R.string.live_wip_message)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    prefs.edit().putBoolean(KEY_LIVE_WIP_SEEN, true).apply()
                }
                // The notice is only marked as seen through the OK button.
                .setCancelable(false)
                .create()
        // With setCancelable(false), this leaves OK as the only way to close the dialog. The
        // notice therefore comes back on every visit until OK is pressed.
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun loadStreams(showProgress: Boolean) {
        // A null or whitespace-only session id trims to empty. The load then ends at once with an
        // error and stops any spinner already showing.
        val sid = AuthRepository.sessionId()?.trim().orEmpty()
        if (sid.isEmpty()) {
            showError(getString(R.string.films_load_error))
            if (showProgress) progress.visibility = View.GONE
            refresh.isRefreshing = false
            return
        }
        if (showProgress) {
            progress.visibility = View.VISIBLE
        }
        // Hides the previous error and empty text before the request, so only the new outcome
        // decides what is visible.
        error.visibility = View.GONE
        empty.visibility = View.GONE
        val client = (application as MediaApp).backendHttpClient
        lifecycleScope.launch {
            // Keep the screen on while the streams are loading.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            try {
                val result =
                    try {
                        // withTimeoutOrNull returns null after 45_000 ms, and the elvis turns that
                        // into a failure carrying the timeout message. A thrown exception is
                        // wrapped the same way, so both paths reach the same onFailure handling.
                        withTimeoutOrNull(45_000L) {
                            LiveRepository.loadStreams(sid, client)
                        } ?: Result.failure(Exception(getString(R.string.live_load_timeout)))
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                // Both spinners stop before the result branches, so they stop on success and
                // failure alike.
                progress.visibility = View.GONE
                refresh.isRefreshing = false
                // A failure whose exception has no message falls back to the generic live load
                // error string.
                result
                    .onFailure { err -> showError(err.message ?: getString(R.string.live_load_error)) }
                    .onSuccess { list ->
                        if (list.isEmpty()) {
                            // An empty result still replaces any earlier items before the empty
                            // text is shown.
                            adapter.submitList(emptyList())
                            empty.visibility = View.VISIBLE
                        } else {
                            empty.visibility = View.GONE
                            adapter.submitList(list)
                        }
                    }
            } finally {
                // This runs in finally, so the keep-screen-on flag is cleared even if the
                // coroutine is cancelled or result handling throws.
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private fun showError(message: String) {
        error.text = message
        error.visibility = View.VISIBLE
        empty.visibility = View.GONE
        // Clearing the adapter keeps stale streams from staying visible under the error message.
        adapter.submitList(emptyList())
    }

    companion object {
        /**
         * The preference file and key that record whether the live notice was acknowledged.
         */
        private const val PREFS_UI = "app_ui"
        private const val KEY_LIVE_WIP_SEEN = "live_wip_notice_seen"
    }
}
