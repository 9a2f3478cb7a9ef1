/*
 * Drives the account screen and the admin screens for users and requests through Robolectric
 * against a TestBackend. The backend answers each action with a registered handler and records the
 * body of every call. Each test stores a session, registers handlers, starts an activity and then
 * uses awaitUntil to wait for the UI that an answer produces, because requests finish off the main
 * thread. Dialogs are reached through latestDialog after the main looper is idled, and list rows
 * through row, which forces a layout. The admin tests keep a list inside the test that the
 * handlers change, so each reload of the screen reflects the previous create, edit, delete or
 * status change.
 */
package com.example.media

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Account screen (session info, password, log out) and the admin screens for users and requests. */
@RunWith(RobolectricTestRunner::class)
class AccountAdminTest {
    /**
     * A getter, so the current Robolectric application is fetched on each use instead of being
     * held across tests.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new backend is installed before each test, so handlers and recorded calls never carry over
     * from one test to the next.
     */
    private lateinit var backend: TestBackend
    /**
     * A getter that builds a new JSONObject on each use, so fields one handler adds to ok never
     * leak into another answer.
     */
    private val ok get() = JSONObject().put("success", true)

    @Before
    fun setUp() {
        backend = TestBackend().install()
    }

    /**
     * setup takes the activity through create, start and resume, so the screen sends its first
     * requests before the test continues.
     */
    private fun startAccount() = Robolectric.buildActivity(AccountActivity::class.java).setup().get()

    /**
     * Looks up the TextView by id under any root, such as the decor view, and returns its text as
     * a plain String.
     */
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The shown dialog, after its show listener (which wires the save button) has run. */
    private fun latestDialog(): AlertDialog {
        // Robolectric's paused main looper runs posted work only when idled. getLatestDialog then
        // returns the most recently shown dialog in this test.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * The !! makes the test fail at once if the dialog has no field with that id.
     */
    private fun AlertDialog.input(id: Int, value: String) = findViewById<TextInputEditText>(id)!!.setText(value)

    private fun AlertDialog.confirm() {
        // Clicking the real positive button runs the screen's own handler, including validation
        // that keeps the dialog open.
        getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Lays the list out (the paused looper draws no frames) and returns the row at [position]. */
    private fun row(list: RecyclerView, position: Int): View {
        // An exact 1080 by 2400 size gives the list room to bind the few rows these tests use.
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, and the
        // !! then fails the test.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2400)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun accountShowsSessionInfoAndAdminTools() {
        TestBackend.storeSession(username = "beheer", admin = true)
        // The answer holds the last login time, the latest session's device and its address; the
        // assertion below expects all three formatted into account_session_info.
        backend.on("get_account_data") {
            ok.put("user", JSONObject().put("lastlogin", "01-05-2024 20:15").put("regip", "1.2.3.4").put("admin", true))
                .put("latest_session", JSONObject().put("device_info", "Pixel 8").put("ip_address", "10.0.0.7"))
        }
        backend.on("get_app_version") { ok.put("download_url", "http://127.0.0.1:8080/Media.apk") }
        val account = startAccount()
        val root = account.window.decorView

        // The account answer arrives asynchronously, so the test waits for the text before
        // comparing it.
        TestBackend.awaitUntil { text(root, R.id.account_session_info).isNotEmpty() }
        assertEquals(account.getString(R.string.account_session_info, "01-05-2024 20:15", "Pixel 8", "10.0.0.7"), text(root, R.id.account_session_info))
        assertEquals(account.getString(R.string.main_welcome, "beheer"), text(root, R.id.account_welcome))
        assertEquals(account.getString(R.string.account_app_version, "3"), text(root, R.id.account_app_version))

        // Each admin button must open its own screen. nextStartedActivity removes the intent it
        // returns, so each pass of the loop sees only the activity its own click started.
        mapOf(
            R.id.account_my_requests to MyRequestsActivity::class.java,
            R.id.account_manage_users to AdminUsersActivity::class.java,
            R.id.account_manage_requests to AdminRequestsActivity::class.java,
            R.id.account_manage_music_playlists to AdminMusicPlaylistsActivity::class.java,
        ).forEach { (button, screen) ->
            account.findViewById<MaterialButton>(button).performClick()
            assertEquals(screen.name, shadowOf(account).nextStartedActivity.component?.className)
        }

        // The update button gets its download URL from get_app_version. The screen stores the
        // download id under pending_download_id, which the test polls before it reads that request
        // from the shadow DownloadManager.
        account.findViewById<MaterialButton>(R.id.account_admin_update_app).performClick()
        val prefs = app.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        TestBackend.awaitUntil { prefs.contains("pending_download_id") }
        val request = shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(prefs.getLong("pending_download_id", -1L))
        assertEquals("http://127.0.0.1:8080/Media.apk", shadowOf(request).uri.toString())
    }

    @Test
    fun changePasswordChecksInputThenSaves() {
        TestBackend.storeSession()
        // The old password is remembered locally first, so the test can check later that a
        // successful change replaces it.
        AuthRepository.applyLoginPreferences("piet", "oud-wachtwoord", rememberCredentials = true)
        backend.on("change_password") { ok }
        val account = startAccount()
        val root = account.window.decorView
        // get_account_data is not answered: the session info falls back, and no admin tools show.
        TestBackend.awaitUntil { text(root, R.id.account_session_info) == account.getString(R.string.account_session_unknown) }
        // Without an account answer the manage-users button stays hidden, even though a session
        // exists.
        assertEquals(View.GONE, account.findViewById<View>(R.id.account_manage_users).visibility)

        account.findViewById<MaterialButton>(R.id.account_change_password).performClick()
        val dialog = latestDialog()
        // Each attempt overwrites all three fields in the same open dialog and presses save.
        fun attempt(current: String, new: String, confirm: String) {
            dialog.input(R.id.input_password_current, current)
            dialog.input(R.id.input_password_new, new)
            dialog.input(R.id.input_password_confirm, confirm)
            dialog.confirm()
        }
        // Returns the error text on the given TextInputLayout, or null when it shows no error.
        fun error(layout: Int) = dialog.findViewById<TextInputLayout>(layout)!!.error?.toString()

        // Four invalid inputs in turn: an empty current password, an empty new password, a new
        // password that is too short, and a confirmation that does not match. Each one puts its
        // error on the matching field, and the check that follows shows that none reached the
        // backend.
        attempt("", "nieuw123", "nieuw123")
        assertEquals(account.getString(R.string.account_change_password_empty_current), error(R.id.layout_password_current))
        attempt("oud-wachtwoord", "", "")
        assertEquals(account.getString(R.string.account_change_password_empty_new), error(R.id.layout_password_new))
        attempt("oud-wachtwoord", "kort", "kort")
        assertEquals(account.getString(R.string.account_change_password_too_short), error(R.id.layout_password_new))
        attempt("oud-wachtwoord", "nieuw123", "nieuw124")
        assertEquals(account.getString(R.string.account_change_password_mismatch), error(R.id.layout_password_confirm))
        assertTrue(backend.calls("change_password").isEmpty())

        attempt("oud-wachtwoord", "nieuw123", "nieuw123")
        TestBackend.awaitUntil { !dialog.isShowing }
        val body = backend.calls("change_password").single().body
        assertEquals("oud-wachtwoord", body.getString("current_password"))
        assertEquals("nieuw123", body.getString("new_password"))
        // The remembered password becomes the new one, yet the raw remember_password preference
        // must not contain it as plain text.
        assertEquals("nieuw123", AuthRepository.getRememberedCredentials().second)
        assertFalse(app.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("remember_password", "")!!.contains("nieuw123"))
        assertEquals(account.getString(R.string.account_change_password_success), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Shared check for both logout paths: login opens with new-task and clear-task flags, the
     * local session is gone and the account screen is finishing.
     */
    private fun assertLoginInFreshTask(account: AccountActivity) {
        val login = awaitStarted(LoginActivity::class.java)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertFalse(AuthRepository.hasLocalSession())
        assertTrue(account.isFinishing)
    }

    @Test
    fun logoutEndsSessionAndOpensLogin() {
        TestBackend.storeSession(sessionId = "sess-9")
        backend.on("logout_session") { ok }
        val account = startAccount()

        account.findViewById<MaterialButton>(R.id.account_logout).performClick()

        assertLoginInFreshTask(account)
        // Logging out sends the id of the stored session.
        assertEquals("sess-9", backend.calls("logout_session").single().body.getString("session_id"))
    }

    @Test
    fun logoutEverywhereAsksFirstAndKeepsSessionOnFailure() {
        TestBackend.storeSession(sessionId = "sess-5")
        // A failed answer with a message: the screen shows the message as a toast, and the local
        // session must survive.
        backend.on("logout_all_sessions") { JSONObject().put("success", false).put("message", "Server bezet") }
        val account = startAccount()
        val button = account.findViewById<MaterialButton>(R.id.account_logout_all)

        button.performClick()
        // The confirmation dialog has to be accepted before any request goes out.
        latestDialog().confirm()
        TestBackend.awaitUntil { ShadowToast.getTextOfLatestToast() == "Server bezet" }
        assertTrue(AuthRepository.hasLocalSession())

        // The second attempt gets a success answer and must end in the same state as a plain
        // logout.
        backend.on("logout_all_sessions") { ok }
        button.performClick()
        latestDialog().confirm()
        assertLoginInFreshTask(account)
        // last() is used because the failed first attempt was also recorded.
        assertEquals("sess-5", backend.calls("logout_all_sessions").last().body.getString("session_id"))
    }

    /**
     * Builds a user object in the shape list_users_admin returns, with an e-mail address derived
     * from the name.
     */
    private fun user(id: Int, name: String, admin: Boolean = false) =
        JSONObject().put("id", id).put("username", name).put("email", "$name@thuis.nl").put("admin", admin)
            .put("has_vpn", false).put("last_login", "01-05-2024")

    @Test
    fun adminUsersListCreateEditDelete() {
        TestBackend.storeSession(username = "beheer", admin = true)
        // Server-side state for this test; the handlers below change it, so every reload of the
        // list reflects the last change.
        val users = mutableListOf(user(1, "beheer", admin = true), user(2, "piet"))
        backend.on("list_users_admin") { ok.put("users", JSONArray(users)) }
        // A new user always gets id 3 and the username the screen sent.
        backend.on("register") { call -> users.add(user(3, call.body.getString("username"))); ok }
        backend.on("update_user_admin") { call ->
            users.replaceAll { if (it.getInt("id") == call.body.getInt("user_id")) user(it.getInt("id"), call.body.getString("username"), call.body.getBoolean("admin")).put("email", call.body.getString("email")) else it }
            ok
        }
        backend.on("delete_user_admin") { call -> users.removeAll { it.getInt("id") == call.body.getInt("user_id") }; ok }
        val screen = Robolectric.buildActivity(AdminUsersActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.admin_users_status)
        val list = screen.findViewById<RecyclerView>(R.id.admin_users_list)
        TestBackend.awaitUntil { status.text.toString() == "2 gebruiker(s)" }

        screen.findViewById<MaterialButton>(R.id.admin_users_new_btn).performClick()
        latestDialog().apply {
            // The spaces around the name check trimming: the register body asserted below must
            // carry the name without them.
            input(R.id.input_admin_user_username, " klaas ")
            input(R.id.input_admin_user_email, "klaas@thuis.nl")
            input(R.id.input_admin_user_password, "welkom01")
            confirm()
        }
        TestBackend.awaitUntil { status.text.toString() == "3 gebruiker(s)" }
        val created = backend.calls("register").single().body
        assertEquals(listOf("klaas", "klaas@thuis.nl", "welkom01"), listOf("username", "email", "password").map { created.getString(it) })

        // Row positions follow the list order, so row 1 is the second user, id 2.
        row(list, 1).findViewById<MaterialButton>(R.id.admin_user_edit).performClick()
        latestDialog().apply {
            assertEquals("piet", findViewById<TextInputEditText>(R.id.input_admin_user_username)!!.text.toString())
            input(R.id.input_admin_user_email, "piet@nieuw.nl")
            findViewById<MaterialCheckBox>(R.id.input_admin_user_is_admin)!!.isChecked = true
            confirm()
        }
        // The test waits for the third list load (initial, after create, after edit), so the row
        // shows the edited data and not the data from the create.
        TestBackend.awaitUntil { backend.calls("list_users_admin").size == 3 && status.text.toString() == "3 gebruiker(s)" }
        val edited = backend.calls("update_user_admin").single().body
        assertEquals(2, edited.getInt("user_id"))
        assertTrue(edited.getBoolean("admin"))
        // When the password field is left empty, the edit request carries no password key at all.
        assertFalse(edited.has("password"))
        // The row's subline starts with the e-mail address, followed by an admin marker on the
        // next line.
        assertTrue(text(row(list, 1), R.id.admin_user_sub).startsWith("piet@nieuw.nl\nadmin"))

        // Row 2 is the user created above, so the delete must send user id 3.
        row(list, 2).findViewById<MaterialButton>(R.id.admin_user_delete).performClick()
        latestDialog().confirm()
        TestBackend.awaitUntil { status.text.toString() == "2 gebruiker(s)" }
        assertEquals(3, backend.calls("delete_user_admin").single().body.getInt("user_id"))
    }

    @Test
    fun adminRequestsFilterAndMarkAddedOrUnavailable() {
        TestBackend.storeSession(admin = true)
        // Three requests with ids 1 to 3; only the third starts as added, the other two are open.
        val requests = listOf("Dune", "Heat", "Up").mapIndexed { i, title ->
            JSONObject().put("id", i + 1).put("username", "piet").put("title", title).put("year", 2000 + i)
                .put("created_at", "01-05-2024").put("status", if (title == "Up") "added" else "open")
        }
        // The handler filters by the body's filter field, where "all" returns every request.
        // open_count always counts the open requests, whatever the filter.
        backend.on("get_movie_requests_admin") { call ->
            val filter = call.body.getString("filter")
            ok.put("open_count", requests.count { it.getString("status") == "open" })
                .put("requests", JSONArray(requests.filter { filter == "all" || it.getString("status") == filter }))
        }
        backend.on("update_movie_request_admin") { call ->
            requests.single { it.getInt("id") == call.body.getInt("request_id") }.put("status", call.body.getString("status"))
            ok
        }
        val screen = Robolectric.buildActivity(AdminRequestsActivity::class.java).setup().get()
        val status = screen.findViewById<TextView>(R.id.admin_requests_status)
        val list = screen.findViewById<RecyclerView>(R.id.admin_requests_list)
        // The status text combines the number of rows shown with the number of open requests.
        fun awaitCount(rows: Int, open: Int) =
            TestBackend.awaitUntil { status.text.toString() == screen.getString(R.string.admin_requests_status_count, rows, open) }
        // The first load uses the open filter: two rows, both open.
        awaitCount(2, 2)
        assertEquals("open", backend.calls("get_movie_requests_admin").first().body.getString("filter"))

        // The top row is marked added and drops out of the open list; the remaining open request
        // becomes row 0 and is then marked unavailable.
        row(list, 0).findViewById<MaterialButton>(R.id.admin_request_added).performClick()
        latestDialog().confirm()
        awaitCount(1, 1)
        row(list, 0).findViewById<MaterialButton>(R.id.admin_request_unavailable).performClick()
        latestDialog().confirm()
        awaitCount(0, 0)
        assertEquals(
            listOf(1 to "added", 2 to "unavailable"),
            backend.calls("update_movie_request_admin").map { it.body.getInt("request_id") to it.body.getString("status") },
        )

        val filter = screen.findViewById<Spinner>(R.id.admin_requests_filter)
        // The test expects this spinner position to request the "all" filter, as the assertion
        // below shows.
        filter.setSelection(4)
        // A Spinner reports a new selection to its listener during layout, so the layout call is
        // what starts the reload.
        filter.layout(0, 0, 1080, 120)
        // With all requests shown, three rows appear and none is open: two were marked added and
        // one unavailable.
        awaitCount(3, 0)
        assertEquals("all", backend.calls("get_movie_requests_admin").last().body.getString("filter"))
        // The third request is already added, so its added button is hidden.
        assertEquals(View.GONE, row(list, 2).findViewById<View>(R.id.admin_request_added).visibility)
    }
}
