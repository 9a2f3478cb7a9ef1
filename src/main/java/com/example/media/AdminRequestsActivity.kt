/*
 * Shows admin users a filterable list of movie requests and lets them mark open ones as added or
 * unavailable. onCreate first checks admin rights and closes the screen for anyone else. It then
 * wires the adapter callbacks, the filter spinner and swipe-to-refresh, and all of them lead into
 * loadRequests. loadRequests reads the shared currentFilter field, fetches from AuthRepository in
 * a coroutine, and fills both the adapter and the status line. confirmStatus asks for
 * confirmation, sends the status change, and on success reloads the list with the same filter.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.Spinner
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

class AdminRequestsActivity : AppCompatActivity() {

    private lateinit var adapter: AdminRequestsAdapter
    /**
     * Filter value passed to listMovieRequestsAdmin. The spinner replaces it, and every later
     * reload reads it, so pull-to-refresh and reloads after an update keep the chosen filter.
     */
    private var currentFilter = "open"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // False keeps the status bar icons light, which suits a dark bar behind them.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            false
        setContentView(R.layout.activity_admin_requests)

        // With edge-to-edge the content draws under the system bars, so the root is padded by
        // their insets. Returning the insets unconsumed still passes them on to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.admin_requests_root)) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }

        // Non-admins leave before any view is wired or any request is loaded. The return stops the
        // rest of onCreate from running after finish.
        if (!AuthRepository.isCurrentUserAdmin()) {
            Toast.makeText(
                this,
                getString(R.string.admin_users_only_admin),
                Toast.LENGTH_LONG
            ).show()
            finish()
            return
        }
        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            title = getString(R.string.admin_requests_title)
            setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        }
        val status = findViewById<TextView>(R.id.admin_requests_status)
        val refresh = findViewById<SwipeRefreshLayout>(R.id.admin_requests_refresh)
        val progressBar = findViewById<ProgressBar>(R.id.admin_requests_progress)
        val filterSpinner = findViewById<Spinner>(R.id.admin_requests_filter)
        val list = findViewById<RecyclerView>(R.id.admin_requests_list)
        adapter = AdminRequestsAdapter()
        // The callbacks capture the views so that confirmStatus can reload the list and update the
        // same status line after a change.
        adapter.onMarkAdded = { confirmStatus(it, "added", status, refresh, progressBar) }
        adapter.onMarkUnavailable = { confirmStatus(it, "unavailable", status, refresh, progressBar) }
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter

        val labels = resources.getStringArray(R.array.admin_requests_filters)
        // Labels and values are parallel arrays indexed by the spinner position, so they must have
        // the same length and order.
        val values = resources.getStringArray(R.array.admin_requests_filter_values)
        filterSpinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            labels
        )
        filterSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                currentFilter = values[position]
                // A filter change replaces the whole list, so the progress bar is shown.
                loadRequests(status, refresh, progressBar, true)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        refresh.setColorSchemeResources(R.color.streaming_red)
        // Pull-to-refresh shows its own indicator, so the progress bar stays hidden here.
        refresh.setOnRefreshListener { loadRequests(status, refresh, progressBar, false) }

        loadRequests(status, refresh, progressBar, true)
    }

    private fun confirmStatus(
        request: AdminMovieRequest,
        newStatus: String,
        statusView: TextView,
        refresh: SwipeRefreshLayout,
        progressBar: ProgressBar
    ) {
        // Any status other than "added" gets the unavailable title.
        val titleRes = if (newStatus == "added") {
            R.string.admin_requests_mark_added
        } else {
            R.string.admin_requests_mark_unavailable
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(titleRes)
            .setMessage(getString(R.string.admin_requests_status_confirm, request.title))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                lifecycleScope.launch {
                    // On success the list reloads quietly, and the updated row drops out if the
                    // filter only shows open requests. On failure only a toast appears and the
                    // list stays as it was.
                    when (val result = AuthRepository.updateMovieRequestAdmin(request.id, newStatus)) {
                        is CreateUserResult.Success -> {
                            loadRequests(statusView, refresh, progressBar, false)
                        }
                        is CreateUserResult.Failure ->
                            Toast.makeText(this@AdminRequestsActivity, result.message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            .show()
    }

    private fun loadRequests(
        statusView: TextView,
        refresh: SwipeRefreshLayout,
        progressBar: ProgressBar,
        showProgress: Boolean
    ) {
        // The progress bar is shown only when requested. Both result branches end by hiding it and
        // stopping the refresh indicator.
        if (showProgress) progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            when (val result = AuthRepository.listMovieRequestsAdmin(currentFilter)) {
                is AdminRequestsResult.Success -> {
                    adapter.submitList(result.requests)
                    // The count is the number of rows under the current filter, while openCount
                    // comes from the result itself. For example, 3 rows listed and openCount 5
                    // fill the template with 3 and 5.
                    statusView.text = getString(
                        R.string.admin_requests_status_count,
                        result.requests.size,
                        result.openCount
                    )
                }
                is AdminRequestsResult.Failure -> {
                    // Clearing the list keeps rows from an earlier filter from showing next to the
                    // error message.
                    adapter.submitList(emptyList())
                    statusView.text = result.message
                }
            }
            progressBar.visibility = View.GONE
            refresh.isRefreshing = false
        }
    }
}
