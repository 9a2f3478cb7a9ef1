/*
 * Shows an admin-only screen that lists, searches, creates, edits and deletes user accounts
 * through AuthRepository. onCreate checks admin rights, binds the views and wires the adapter
 * callbacks and buttons to dialogs, then runs loadUsers. Each operation runs in lifecycleScope; a
 * successful create, edit or delete calls loadUsers again, and a failure goes through
 * prettyAdminError into both the status text and a toast. setLoading and loadUsers share the
 * button and progress state.
 */
package com.example.media

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import kotlinx.coroutines.launch

class AdminUsersActivity : AppCompatActivity() {
    /**
     * Every lateinit view field is assigned in onCreate only after the admin check passes, so code
     * reached from a finished, non-admin launch must not touch them.
     */
    private lateinit var statusView: TextView
    private lateinit var queryInput: TextInputEditText
    private lateinit var refreshLayout: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var searchBtn: MaterialButton
    private lateinit var newBtn: MaterialButton
    private lateinit var adapter: AdminUsersAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Turns off light status bar appearance, so the system draws status bar icons for a dark
        // background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
        setContentView(R.layout.activity_admin_users)

        // Edge-to-edge lets content draw under the system bars, so the root is padded by the bar
        // insets to keep the toolbar and list visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.admin_users_root)) { v, insets ->
            val sb = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(sb.left, sb.top, sb.right, sb.bottom)
            insets
        }

        // This check comes before any view lookup; finish plus return skips all later setup, so
        // nothing else in onCreate runs for a non-admin.
        if (!AuthRepository.isCurrentUserAdmin()) {
            Toast.makeText(this, getString(R.string.admin_users_only_admin), Toast.LENGTH_LONG).show()
            finish()
            return
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.admin_users_title)
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }

        statusView = findViewById(R.id.admin_users_status)
        queryInput = findViewById(R.id.admin_users_query)
        refreshLayout = findViewById(R.id.admin_users_refresh)
        progress = findViewById(R.id.admin_users_progress)
        searchBtn = findViewById(R.id.admin_users_search_btn)
        newBtn = findViewById(R.id.admin_users_new_btn)

        val recycler = findViewById<RecyclerView>(R.id.admin_users_list)
        adapter = AdminUsersAdapter()
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        adapter.onEdit = { user ->
            showEditDialog(user)
        }
        // Deletion waits for a confirmation dialog. The delete result is typed as
        // CreateUserResult, and only Success triggers a reload.
        adapter.onDelete = { user ->
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.admin_users_delete)
                .setMessage(getString(R.string.admin_users_delete_confirm, user.username))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.admin_users_delete) { _, _ ->
                    lifecycleScope.launch {
                        when (val result = AuthRepository.deleteAdminUser(user.id)) {
                            is CreateUserResult.Success -> loadUsers()
                            is CreateUserResult.Failure -> {
                                val pretty = prettyAdminError(result.message)
                                statusView.text = pretty
                                Toast.makeText(this@AdminUsersActivity, pretty, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
                .show()
        }

        refreshLayout.setColorSchemeResources(R.color.streaming_red)
        // A swipe passes showProgress = false because SwipeRefreshLayout already shows its own
        // spinner. setLoading still clears isRefreshing when the load ends.
        refreshLayout.setOnRefreshListener { loadUsers(showProgress = false) }
        searchBtn.setOnClickListener { loadUsers() }

        newBtn.setOnClickListener { showCreateDialog() }

        loadUsers()
    }

    /**
     * The search text is trimmed before it is sent, so an all-space field becomes an empty query.
     * The status text shows a loading message until the result arrives.
     */
    private fun loadUsers(showProgress: Boolean = true) {
        val query = queryInput.text?.toString().orEmpty().trim()
        statusView.text = getString(R.string.admin_users_loading)
        setLoading(showProgress, true)
        lifecycleScope.launch {
            when (val result = AuthRepository.listAdminUsers(query)) {
                is AdminUsersResult.Success -> {
                    // On success the status shows the count, e.g. 3 users gives "3 gebruiker(s)".
                    adapter.submitList(result.users)
                    statusView.text = "${result.users.size} gebruiker(s)"
                }
                is AdminUsersResult.Failure -> {
                    // On failure the list is cleared, so rows from an earlier successful load are
                    // not shown next to an error.
                    adapter.submitList(emptyList())
                    statusView.text = prettyAdminError(result.message)
                }
            }
            // Runs after either branch, so the spinner is hidden and the buttons are enabled again
            // on both success and failure.
            setLoading(showProgress, false)
        }
    }

    /**
     * The ProgressBar is toggled only when showProgress is true. isRefreshing is only ever cleared
     * here, never set, because the swipe gesture sets it. Search and New stay disabled while a
     * load is running.
     */
    private fun setLoading(showProgress: Boolean, loading: Boolean) {
        if (showProgress) {
            progress.visibility = if (loading) ProgressBar.VISIBLE else ProgressBar.GONE
        }
        if (!loading) refreshLayout.isRefreshing = false
        searchBtn.isEnabled = !loading
        newBtn.isEnabled = !loading
    }

    private fun prettyAdminError(message: String): String {
        // Matching runs on a Locale.ROOT lowercase copy, so differences in letter case do not
        // break it. Branches are checked in order and the first phrase found wins.
        val text = message.lowercase(Locale.ROOT)
        return when {
            text.contains("je kunt je eigen account niet verwijderen") ->
                getString(R.string.admin_users_err_cannot_delete_self)
            text.contains("laatste admin kan niet verwijderd worden") ->
                getString(R.string.admin_users_err_last_admin_delete)
            text.contains("laatste admin kan niet gedegradeerd worden") ->
                getString(R.string.admin_users_err_last_admin_demote)
            else -> message
        }
    }

    private fun showCreateDialog() {
        // Reuses the edit layout. The admin checkbox is hidden and never read, so createUser gets
        // no admin flag, and the password hint is replaced for the create case.
        val view = layoutInflater.inflate(R.layout.dialog_admin_user_edit, null)
        val username = view.findViewById<TextInputEditText>(R.id.input_admin_user_username)
        val email = view.findViewById<TextInputEditText>(R.id.input_admin_user_email)
        val password = view.findViewById<TextInputEditText>(R.id.input_admin_user_password)
        val isAdmin = view.findViewById<MaterialCheckBox>(R.id.input_admin_user_is_admin)
        view.findViewById<TextInputLayout>(R.id.layout_admin_user_password)
            .hint = getString(R.string.account_create_user_password_hint)
        isAdmin.visibility = View.GONE

        // The positive button gets a null listener here and a real one in the show listener.
        // Tapping it therefore does not auto-dismiss the dialog, which stays open with its input
        // on failure.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.account_create_user_title)
            .setView(view)
            .setPositiveButton(R.string.account_create_user_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            // getButton returns the button only once the dialog is shown, which is why the click
            // handler is attached inside setOnShowListener.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val uname = username.text?.toString().orEmpty().trim()
                val mail = email.text?.toString().orEmpty().trim()
                // Unlike the username and email, the password is not trimmed, so leading and
                // trailing spaces are sent as typed.
                val pass = password.text?.toString().orEmpty()
                lifecycleScope.launch {
                    when (val result = AuthRepository.createUser(uname, mail, pass)) {
                        is CreateUserResult.Success -> {
                            // The dialog is dismissed and the list reloaded only after the server
                            // reports success.
                            dialog.dismiss()
                            loadUsers()
                        }
                        is CreateUserResult.Failure -> {
                            val pretty = prettyAdminError(result.message)
                            statusView.text = pretty
                            Toast.makeText(this@AdminUsersActivity, pretty, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    private fun showEditDialog(user: AdminUser) {
        val view = layoutInflater.inflate(R.layout.dialog_admin_user_edit, null)
        val username = view.findViewById<TextInputEditText>(R.id.input_admin_user_username)
        val email = view.findViewById<TextInputEditText>(R.id.input_admin_user_email)
        val password = view.findViewById<TextInputEditText>(R.id.input_admin_user_password)
        val isAdmin = view.findViewById<MaterialCheckBox>(R.id.input_admin_user_is_admin)
        // Pre-fills the fields from the row. The password field starts empty.
        username.setText(user.username)
        email.setText(user.email)
        isAdmin.isChecked = user.isAdmin

        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(getString(R.string.admin_users_edit_title, user.username))
            .setView(view)
            .setPositiveButton(R.string.account_change_password_save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()

        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val uname = username.text?.toString().orEmpty().trim()
                val mail = email.text?.toString().orEmpty().trim()
                // A blank password becomes null, e.g. "" or "   " gives null, so updateAdminUser
                // gets no new password. Any other text is sent untrimmed.
                val pass = password.text?.toString()?.takeIf { it.isNotBlank() }
                // The checkbox state is always sent, so unchecking it passes false for this user.
                // A server refusal comes back through prettyAdminError.
                val admin = isAdmin.isChecked
                lifecycleScope.launch {
                    when (val result = AuthRepository.updateAdminUser(user.id, uname, mail, pass, admin)) {
                        is CreateUserResult.Success -> {
                            // As with create, the dialog closes only on success, so a failed edit
                            // keeps the user's changes for another try.
                            dialog.dismiss()
                            loadUsers()
                        }
                        is CreateUserResult.Failure -> {
                            val pretty = prettyAdminError(result.message)
                            statusView.text = pretty
                            Toast.makeText(this@AdminUsersActivity, pretty, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
        dialog.show()
    }
}
