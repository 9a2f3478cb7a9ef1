/*
 * Robolectric tests for app start routing, login, the minimum-version blocker with its update
 * download, the session check on foreground and push handling. Unlike the film tests, `setUp`
 * stores no session, so each test stores one only when it needs it. Started activities are found
 * with `awaitStarted`, which drains the application's queue of started intents until one matches.
 * Replies come from a per-test TestBackend, and the assertions read the recorded request bodies,
 * shared preferences, `AuthRepository` state and notification shadows.
 */
package com.example.media

import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.messaging.RemoteMessage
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

/** Waits for the next started activity of [cls] (other started intents are skipped). */
internal fun awaitStarted(cls: Class<*>): Intent {
    // Set inside the polled lambda; the loop only stops once it holds a match.
    var found: Intent? = null
    TestBackend.awaitUntil {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        // Pulls intents from the application-wide queue until one targets `cls`. Intents skipped
        // on the way are consumed and cannot be checked later.
        found = generateSequence { shadowApp.nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
        found != null
    }
    // Non-null here because the wait only ends when the lambda returned true after setting
    // `found`.
    return found!!
}

/** Start routing, login, the version gate with the update download, session guard and push. */
@RunWith(RobolectricTestRunner::class)
class LoginSessionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: TestBackend

    @Before
    fun setUp() {
        // No session is stored, so each test starts logged out unless it calls `storeSession`
        // itself.
        backend = TestBackend().install()
    }

    private fun startLogin(): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The login screen does startup work first; typing before the progress view is gone could
        // race with it.
        TestBackend.awaitUntil { activity.findViewById<View>(R.id.login_progress).visibility == View.GONE }
        return activity
    }

    /**
     * Fills both fields and taps login; validation and the request happen inside the activity.
     */
    private fun LoginActivity.typeAndLogin(user: String, pass: String) {
        findViewById<TextInputEditText>(R.id.input_username).setText(user)
        findViewById<TextInputEditText>(R.id.input_password).setText(pass)
        findViewById<MaterialButton>(R.id.button_login).performClick()
    }

    @Test
    fun startRoutesToLoginWithoutSessionAndToHubWithOne() {
        // Without a session the start screen routes to login.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitStarted(LoginActivity::class.java)

        // Storing a session changes the next start's route to the hub.
        TestBackend.storeSession()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitStarted(HubActivity::class.java)

        // A newer version blocks the stored session too (a fresh start: no cached policy).
        TestBackend().install().on("get_app_version") { JSONObject().put("success", true).put("version_code", 4) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitStarted(LoginActivity::class.java)
    }

    @Test
    fun hubTilesOpenTheirScreensAndSeriesStaysInert() {
        TestBackend.storeSession()
        val hub = Robolectric.buildActivity(HubActivity::class.java).setup().get()
        val screens = mapOf(
            R.id.hub_tile_films to FilmsActivity::class.java,
            R.id.hub_tile_music to MusicCategoryActivity::class.java,
            R.id.hub_tile_account to AccountActivity::class.java,
            R.id.tile_live to LiveActivity::class.java,
        )
        // Each click must start exactly its screen; `nextStartedActivity` consumes the intent, so
        // every tile is checked against its own launch.
        for ((tile, screen) in screens) {
            hub.findViewById<View>(tile).performClick()
            assertEquals(screen.name, shadowOf(hub).nextStartedActivity.component?.className)
        }
        hub.findViewById<View>(R.id.hub_tile_series).performClick()
        // Drains every remaining intent. Intents without a component are allowed, but the series
        // tile must not open any activity.
        assertTrue(generateSequence { shadowOf(hub).nextStartedActivity }.none { it.component != null })
    }

    @Test
    fun loginStoresSessionAndAdminFlag() {
        // The reply returns the session id and a user object with the admin flag set.
        backend.on("login_session") {
            JSONObject().put("success", true).put("session_id", "s-42")
                .put("user", JSONObject().put("username", "Anna").put("admin", true))
        }
        val login = startLogin()
        login.findViewById<MaterialCheckBox>(R.id.checkbox_remember).isChecked = true
        // Spaces around the username are trimmed before sending (the body holds "anna"), while the
        // password is sent unchanged.
        login.typeAndLogin(" anna ", "geheim")

        awaitStarted(HubActivity::class.java)
        // The remembered password is stored encrypted, and the next login screen fills it in.
        val stored = app.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("remember_password", null)
        // The stored value must exist and must not contain the plain password.
        assertFalse(stored.isNullOrEmpty() || stored.contains("geheim"))
        // A second login screen restores the remembered password into the field.
        assertEquals("geheim", startLogin().findViewById<TextInputEditText>(R.id.input_password).text.toString())
        val body = backend.calls("login_session").single().body
        assertEquals("anna", body.getString("username"))
        assertEquals("geheim", body.getString("password"))
        assertEquals("s-42", AuthRepository.sessionId())
        // The stored username is the capitalised name from the reply's user object, not the typed
        // one.
        assertEquals("Anna", AuthRepository.storedUsername())
        assertTrue(AuthRepository.isCurrentUserAdmin())
    }

    @Test
    fun loginChecksEmptyFieldsAndShowsServerMessage() {
        backend.on("login_session") { JSONObject().put("success", false).put("message", "Onjuist wachtwoord") }
        val activity = startLogin()
        val error = activity.findViewById<TextView>(R.id.login_error)

        // A password of only spaces counts as empty: the local error is shown and no request is
        // sent.
        activity.typeAndLogin("anna", "  ")
        assertEquals(activity.getString(R.string.login_error_empty), error.text.toString())
        assertTrue(backend.calls("login_session").isEmpty())

        activity.typeAndLogin("anna", "fout")
        // A failed login shows the server's message as is.
        TestBackend.awaitUntil { error.text.toString() == "Onjuist wachtwoord" }
        assertEquals(View.VISIBLE, error.visibility)
        // A refused login leaves no local session behind.
        assertFalse(AuthRepository.hasLocalSession())
    }

    @Test
    fun blockedVersionShowsUpdatePanelAndFinishedDownloadIsPickedUp() {
        // The reply sets a minimum version code; the test expects the running build to be blocked
        // by it.
        backend.on("get_app_version") {
            JSONObject().put("success", true).put("version_code", 5).put("min_version_code", 4)
                .put("update_message", "Installeer versie 5").put("download_url", "http://127.0.0.1:8080/Media.apk")
        }
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        val blocker = activity.findViewById<View>(R.id.login_version_blocker)
        // The version check is asynchronous, so the test waits for the blocker to appear before
        // checking the hidden login card.
        TestBackend.awaitUntil { blocker.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_card).visibility)
        assertEquals("Installeer versie 5", activity.findViewById<TextView>(R.id.login_version_blocker_message).text.toString())

        // Tapping update starts a download and shows the started hint right away.
        activity.findViewById<MaterialButton>(R.id.login_version_blocker_update).performClick()
        val hint = activity.findViewById<TextView>(R.id.login_version_blocker_hint)
        assertEquals(activity.getString(R.string.app_update_download_started), hint.text.toString())
        val downloadManager = app.getSystemService(DownloadManager::class.java)
        // The helper stores the download id in preferences; -1 is only the read default if nothing
        // was stored.
        val downloadId = app.getSharedPreferences("app_update", Context.MODE_PRIVATE).getLong("pending_download_id", -1L)
        // The request queued in the shadow download manager is looked up by that id to check the
        // URL.
        val request = shadowOf(downloadManager).getRequest(downloadId)
        assertEquals("http://127.0.0.1:8080/Media.apk", shadowOf(request).uri.toString())

        // The download manager reports the download as done through the manifest receiver.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId),
        )
        // The broadcast is handled asynchronously, so the test waits until the helper reports the
        // ready hint.
        TestBackend.awaitUntil { AppUpdateHelper.shouldShowReadyHint(app) }
        // Pausing and resuming makes the screen refresh, so the hint now shows the ready text.
        controller.pause().resume()
        assertEquals(activity.getString(R.string.app_update_download_ready_hint), hint.text.toString())
    }

    @Test
    fun invalidSessionOnForegroundLeadsToLoginWithNotice() {
        TestBackend.storeSession()
        // A 401 from session validation marks the stored session as invalid.
        backend.on("validate_session", code = 401) { JSONObject().put("success", false) }
        MusicPlayerController.stopImmediately(app)

        // The app comes to the foreground with the hub.
        Robolectric.buildActivity(HubActivity::class.java).setup()

        // The hub coming to the foreground triggers the check, which clears the session and queues
        // the login screen.
        val intent = awaitStarted(LoginActivity::class.java)
        assertFalse(AuthRepository.hasLocalSession())
        // Built from the queued intent so its extras reach the login screen, which shows the
        // session expired message.
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(
            login.getString(R.string.session_expired_message),
            login.findViewById<TextView>(R.id.login_error).text.toString(),
        )
    }

    /**
     * Builds a RemoteMessage from a bundle with notification title and body keys, followed by the
     * given data pairs as plain string extras.
     */
    private fun push(title: String, body: String, vararg data: Pair<String, String>) = RemoteMessage(
        Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", body)
            data.forEach { (key, value) -> putString(key, value) }
        },
    )

    @Test
    fun pushMessagesBecomeNotificationsOpeningDownloadOrMyRequests() {
        val service = Robolectric.buildService(MediaFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // `single` fails if no notification, or more than one, has this title.
        fun shown(title: String) = notifications.allNotifications.single { shadowOf(it).contentTitle == title }

        // An `app_update` message with a download URL becomes a notification that opens that URL
        // with ACTION_VIEW.
        service.onMessageReceived(
            push("Update", "Versie 5 staat klaar", "type" to "app_update", "download_url" to "http://127.0.0.1:8080/Media.apk"),
        )
        val update = shown("Update")
        assertEquals("Versie 5 staat klaar", shadowOf(update).contentText)
        val opens = shadowOf(update.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, opens.action)
        assertEquals("http://127.0.0.1:8080/Media.apk", opens.dataString)

        // A message carrying `movie_id` opens My requests rather than a film.
        service.onMessageReceived(push("Verzoekje", "Dune is toegevoegd", "movie_id" to "7"))
        assertEquals(
            MyRequestsActivity::class.java.name,
            shadowOf(shown("Verzoekje").contentIntent).savedIntent.component?.className,
        )
    }

    @Test
    fun newPushTokenIsRegisteredForTheSession() {
        // A custom session id proves the token is registered with the stored session, not a
        // default one.
        TestBackend.storeSession(sessionId = "sess-7")
        backend.on("register_push_token") { JSONObject().put("success", true) }
        val service = Robolectric.buildService(MediaFirebaseMessagingService::class.java).create().get()

        service.onNewToken("tok-123")

        // Registration runs asynchronously after `onNewToken`.
        TestBackend.awaitUntil { backend.calls("register_push_token").isNotEmpty() }
        val body = backend.calls("register_push_token").single().body
        assertEquals("sess-7", body.getString("session_id"))
        assertEquals("tok-123", body.getString("fcm_token"))
    }
}
