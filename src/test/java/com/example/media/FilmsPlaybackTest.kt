/*
 * Robolectric tests for three things: a film whose stream entry is refused, the live stream list
 * and its player, and the My requests screen with cancel and watch. Each test installs a fresh
 * TestBackend and stores a session before it starts the activities. The tests register canned
 * replies per request name, drive the screens through clicks and dialog buttons, and wait on
 * `TestBackend.awaitUntil` for asynchronous loads. They then check the recorded request bodies,
 * toasts and the intents queued for `PlayerActivity`.
 */
package com.example.media

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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

/** The player, live streams and My requests. */
@RunWith(RobolectricTestRunner::class)
class FilmsPlaybackTest {
    /**
     * Read through a getter on each use, so it always returns the application Robolectric set up
     * for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Assigned in `setUp` before every test; the tests register replies on it and read back the
     * calls it recorded.
     */
    private lateinit var backend: TestBackend

    @Before
    fun setUp() {
        // A new backend per test, so handlers and recorded calls never carry over between tests.
        backend = TestBackend().install()
        // Screens below send this stored session's id, and the assertions expect it to be
        // "sess-1".
        TestBackend.storeSession()
    }

    /**
     * Runs the main looper's pending work first so the adapter has laid out its rows; the `!!`
     * fails the test if the row at `position` still has no view holder.
     */
    private fun row(list: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * `nextStartedActivity` removes the intent from the activity's queue, so each call checks and
     * consumes one launch and a second call sees the next one.
     */
    private fun startedPlayer(activity: Activity): Intent {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        return intent
    }

    @Test
    fun filmWithARefusedSessionShowsPlayerError() {
        // The HLS entry request answers 401 with a failure body that carries its own message.
        backend.on("get_hls_file_user", 401) { JSONObject().put("success", false).put("message", "Sessie ongeldig") }
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // `start` only queues an intent on the host; the next line builds `PlayerActivity` from
        // that queued intent, because Robolectric does not launch it by itself.
        PlayerActivity.start(host, "Film", PosterUrls.hlsStreamEntryUrl(7, "sess-1"), 7)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        val player = controller.get().findViewById<PlayerView>(R.id.player_view).player as ExoPlayer

        // With `failing = true` the wait targets a player error. The toast checked next is the
        // generic player error, not the server's message.
        TestBackend.awaitPlayerReady(player, failing = true)
        assertEquals(app.getString(R.string.player_error_generic), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun liveListsStreamsPlaysOneAndWarnsWithoutUrl() {
        // Four entries cover the input cases: a numeric id, an id given as a string with an rtmp
        // URL, an entry with no id, and one with only an `hls_path`.
        backend.on("get_live_streams") {
            JSONObject().put("success", true).put(
                "streams",
                JSONArray()
                    .put(JSONObject().put("id", 1).put("title", "NPO 1").put("stream_url", "http://tv.test/npo1.m3u8"))
                    .put(JSONObject().put("id", "2").put("title", "Radio").put("stream_url", "rtmp://tv.test/radio"))
                    .put(JSONObject().put("title", "Zonder id").put("stream_url", "http://tv.test/x.m3u8"))
                    .put(JSONObject().put("id", 4).put("title", "Pad").put("hls_path", "/live/4/index.m3u8")),
            )
        }
        // Building the activity runs its startup, which shows a dialog; it is confirmed before the
        // list is read.
        val activity = Robolectric.buildActivity(LiveActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.live_recycler)
        val adapter = list.adapter as LiveStreamsAdapter
        // The stream list arrives asynchronously, so the check waits until the adapter has items.
        TestBackend.awaitUntil { adapter.currentList.isNotEmpty() }
        // The entry without an id is left out. The string id "2" is accepted, so three rows remain
        // in server order.
        assertEquals(listOf("NPO 1", "Radio", "Pad"), adapter.currentList.map { it.title })
        // `single()` also proves the list was requested exactly once.
        assertEquals("sess-1", backend.calls("get_live_streams").single().body.getString("session_id"))

        // Row 1 is the rtmp stream: its watch button shows the no-URL toast and starts no
        // activity, so that URL is not treated as playable.
        row(list, 1).findViewById<View>(R.id.live_watch_button).performClick()
        assertEquals(app.getString(R.string.live_no_url), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Row 2 has only `hls_path`, so its URL is built from the base URL plus that path.
        row(list, 2).findViewById<View>(R.id.live_watch_button).performClick()
        val intent = startedPlayer(activity)
        // Trailing slashes are trimmed first, so a base ending in "/" still gives one slash before
        // "/live/4/index.m3u8".
        val liveUrl = BuildConfig.BASE_URL.trimEnd('/') + "/live/4/index.m3u8"
        assertEquals(liveUrl, intent.getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_IS_LIVE, false))
        // The playlist reply is registered before the player is built so the player's first
        // request finds it. With no end-list tag the HLS playlist is live, holding two 6-second
        // segments from sequence 7.
        backend.on("index.m3u8") { "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXTINF:6.0,\nseg7.ts\n#EXTINF:6.0,\nseg8.ts\n" }
        val screen = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        val player = screen.findViewById<PlayerView>(R.id.player_view).player as ExoPlayer
        TestBackend.awaitPlayerReady(player)
        // The player plays the exact URL passed in the intent extra.
        assertEquals(liveUrl, player.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun myRequestsListsCancelsAnOpenOneAndWatchesAnAddedOne() {
        // One verified movie with id 5; the added request below links to it.
        backend.on("get_verified_movies") {
            JSONObject().put("success", true).put(
                "movies",
                JSONArray().put(
                    JSONObject().put("id", 5).put("title", "Dune").put("year", 2021)
                        .put("hls_path", "/hls/5/index.m3u8").put("conversion_status", "done"),
                ),
            )
        }
        // The open request has null year and link. The added one links to movie 5, and its own id,
        // 2, differs from the movie id.
        backend.on("get_my_movie_requests") {
            JSONObject().put("success", true).put(
                "requests",
                JSONArray()
                    .put(JSONObject().put("id", 1).put("title", "Alien").put("year", JSONObject.NULL)
                        .put("created_at", "2024-05-01").put("status", "open").put("linked_movie_id", JSONObject.NULL))
                    .put(JSONObject().put("id", 2).put("title", "Duin").put("year", 2021)
                        .put("created_at", "2024-04-01").put("status", "added").put("linked_movie_id", 5)),
            )
        }
        backend.on("cancel_movie_request") { JSONObject().put("success", true) }
        val activity = Robolectric.buildActivity(MyRequestsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.my_requests_list)
        // Both requests must be bound before rows are read.
        TestBackend.awaitUntil { list.adapter!!.itemCount == 2 }

        val open = row(list, 0)
        // A null year is shown as "-" inside the parentheses.
        assertEquals("Alien (-)", open.findViewById<TextView>(R.id.my_request_title).text.toString())
        assertEquals(app.getString(R.string.my_requests_status_open), open.findViewById<TextView>(R.id.my_request_status).text.toString())
        // Open requests get a cancel button but no watch button.
        assertEquals(View.GONE, open.findViewById<View>(R.id.my_request_watch).visibility)
        open.findViewById<View>(R.id.my_request_cancel).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the confirmed cancel, the screen fetches the list a second time; waiting on that
        // call count shows the cancel finished.
        TestBackend.awaitUntil { backend.calls("get_my_movie_requests").size == 2 }
        val cancel = backend.calls("cancel_movie_request").single().body
        assertEquals(1, cancel.getInt("request_id"))
        assertEquals("sess-1", cancel.getString("session_id"))

        // The added row keeps position 1 after the reload.
        val added = row(list, 1)
        assertEquals(View.GONE, added.findViewById<View>(R.id.my_request_cancel).visibility)
        added.findViewById<View>(R.id.my_request_watch).performClick()
        // Peeks without consuming, so `startedPlayer` can still take and check the intent once it
        // appears.
        TestBackend.awaitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The stream URL is built from the linked movie id 5 and the session, not from the request
        // id 2.
        assertEquals(PosterUrls.hlsStreamEntryUrl(5, "sess-1"), startedPlayer(activity).getStringExtra(PlayerActivity.EXTRA_STREAM_URL))
    }
}
