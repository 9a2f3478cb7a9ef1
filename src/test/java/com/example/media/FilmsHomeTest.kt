/*
 * Tests the films home against a backend whose get_verified_movies answer holds four movies: two
 * dramas, one of which is also a comedy, one kids movie and one that is still converting.
 * startFilms waits until the new activity has sent its own load and hidden its progress view. rows
 * reduces each genre section to its title and the titles in its adapter list, so the assertions
 * compare plain maps. The tests cover loading and failure, search, kids mode, the request dialog,
 * collection screens and the movie sheet. The last test runs PlayerActivity end to end, with its
 * playlist answer held back by a latch so the resume seek can be seen.
 */
package com.example.media

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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

/** Films home, search, kids mode, movie request, collection pages and the movie sheet. */
@RunWith(RobolectricTestRunner::class)
class FilmsHomeTest {
    /**
     * A getter, so the current Robolectric application is fetched on each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var backend: TestBackend

    /**
     * Builds a movie answer with year 2000 plus its id. Only id 2 has a subtitle, and the status
     * defaults to done.
     */
    private fun movie(id: Int, title: String, genre: String, kids: Boolean = false, status: String = "done") =
        JSONObject().put("id", id).put("title", title).put("year", 2000 + id).put("genre", genre)
            .put("description", "Over $title").put("rating", 7.5).put("hls_path", "/hls/$id/index.m3u8")
            .put("conversion_status", status).put("has_subtitle", id == 2).put("kids_movie", kids)

    /**
     * The fourth movie is still converting; it still shows in the rows, but its sheet offers no
     * play button.
     */
    private fun moviesAnswer() = JSONObject().put("success", true).put(
        "movies",
        JSONArray().put(movie(1, "Alpha", "Drama, Komedie")).put(movie(2, "Beta", "Drama"))
            .put(movie(3, "Nijntje", "Animatie", kids = true)).put(movie(4, "Gamma", "Actie", status = "converting")),
    )

    @Before
    fun setUp() {
        backend = TestBackend().install()
        // Requests must carry the stored session id; the tests check for the value sess-1.
        TestBackend.storeSession()
        backend.on("get_verified_movies") { moviesAnswer() }
    }

    private fun startFilms(): FilmsActivity {
        // The call count is taken before the start, so the wait needs a load from this activity
        // and not one from an earlier activity in the same test.
        val before = backend.calls("get_verified_movies").size
        val activity = Robolectric.buildActivity(FilmsActivity::class.java).setup().get()
        TestBackend.awaitUntil {
            backend.calls("get_verified_movies").size > before &&
                activity.findViewById<View>(R.id.films_progress).visibility == View.GONE
        }
        return activity
    }

    private fun rows(activity: FilmsActivity): Map<String, List<String>> {
        val container = activity.findViewById<LinearLayout>(R.id.genre_container)
        // Keyed by section title; each genre appears once, so no entries are lost.
        return (0 until container.childCount).map { container.getChildAt(it) }.associate { section ->
            section.findViewById<TextView>(R.id.genre_title).text.toString() to
                titles(section.findViewById(R.id.genre_recycler))
        }
    }

    /**
     * Reads the adapter's submitted list rather than bound views, so no layout is needed.
     */
    private fun titles(recycler: RecyclerView) =
        (recycler.adapter as StreamingCardAdapter).currentList.map { it.movie.title }

    private fun searchView(activity: FilmsActivity): SearchView {
        // Idling lets the toolbar menu be created, so the search action view exists.
        shadowOf(Looper.getMainLooper()).idle()
        val toolbar = activity.findViewById<MaterialToolbar>(R.id.toolbar)
        return toolbar.menu.findItem(R.id.action_search).actionView as SearchView
    }

    @Test
    fun homeShowsGenreRowsAndLastAddedFromLoadedMovies() {
        val activity = startFilms()

        assertEquals("sess-1", backend.calls("get_verified_movies").last().body.getString("session_id"))
        assertEquals(
            mapOf("Actie" to listOf("Gamma"), "Drama" to listOf("Beta", "Alpha"), "Komedie" to listOf("Alpha")),
            rows(activity),
        )
        assertEquals(listOf("Gamma", "Beta", "Alpha"), titles(activity.findViewById(R.id.recycler_last_added)))
        // No progress has been stored, so the continue section stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.section_continue).visibility)
    }

    @Test
    fun failedLoadShowsErrorThenRetryAndLaterTheCachedList() {
        // A 500 answer with a message: the error view shows that message, retry appears and the
        // scroll view stays hidden.
        backend.on("get_verified_movies", code = 500) {
            JSONObject().put("success", false).put("message", "Server kapot")
        }
        val first = startFilms()
        val error = first.findViewById<TextView>(R.id.films_error)
        assertEquals("Server kapot", error.text.toString())
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.films_retry).visibility)
        assertEquals(View.GONE, first.findViewById<View>(R.id.films_scroll).visibility)

        backend.on("get_verified_movies") { moviesAnswer() }
        first.findViewById<View>(R.id.films_retry).performClick()
        TestBackend.awaitUntil { first.findViewById<View>(R.id.films_scroll).visibility == View.VISIBLE }
        assertEquals(View.GONE, error.visibility)
        assertEquals(listOf("Actie", "Drama", "Komedie"), rows(first).keys.toList())

        // The next visit fails, so the list saved by the last good load stays on screen.
        backend.on("get_verified_movies", code = 500) { JSONObject().put("success", false) }
        val second = startFilms()
        // With a saved list on hand, a generic cached-list message replaces the server text, and
        // the saved rows stay visible.
        assertEquals(app.getString(R.string.films_load_error_cached), second.findViewById<TextView>(R.id.films_error).text.toString())
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.films_retry).visibility)
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.films_scroll).visibility)
        assertEquals(listOf("Beta", "Alpha"), rows(second)["Drama"])
    }

    @Test
    fun searchFiltersRowsByTitleAndShowsTheQueryWhenNothingMatches() {
        val activity = startFilms()
        val search = searchView(activity)

        // The uppercase query still finds Beta, so matching ignores case, and genres with no match
        // drop out.
        search.setQuery("BET", true)
        assertEquals(mapOf("Drama" to listOf("Beta")), rows(activity))

        search.setQuery("xyz", true)
        val empty = activity.findViewById<TextView>(R.id.films_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        // The empty-state text includes the query that found nothing.
        assertEquals(app.getString(R.string.films_empty_search, "xyz"), empty.text.toString())

        // A matching query hides the empty view again and brings the scroll view back.
        search.setQuery("alp", true)
        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.films_scroll).visibility)
        assertEquals(mapOf("Drama" to listOf("Alpha"), "Komedie" to listOf("Alpha")), rows(activity))
    }

    @Test
    fun kidsModeShowsOnlyKidsMoviesAndIsRemembered() {
        val activity = startFilms()
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).clickMenuItem(R.id.action_kids_mode)

        // Kids mode replaces all genre rows with a single kids heading that holds only the kids
        // movie, and hides the last-added section.
        assertEquals(mapOf(app.getString(R.string.films_kids_heading) to listOf("Nijntje")), rows(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.section_last_added).visibility)
        assertEquals(app.getString(R.string.menu_kids_mode_on), ShadowToast.getTextOfLatestToast())

        // A freshly started home screen is still in kids mode, so the setting is stored beyond the
        // activity.
        assertEquals(listOf(app.getString(R.string.films_kids_heading)), rows(startFilms()).keys.toList())
    }

    @Test
    fun movieRequestChecksTheYearThenSubmits() {
        val activity = startFilms()
        shadowOf(activity).clickMenuItem(R.id.action_movie_request)
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<TextInputEditText>(R.id.input_request_title)!!.setText("Dune")
        val year = dialog.findViewById<TextInputEditText>(R.id.input_request_year)!!
        val send = dialog.getButton(DialogInterface.BUTTON_POSITIVE)

        // A year of 1700 is rejected on the year field, and no request is sent.
        year.setText("1700")
        send.performClick()
        assertEquals(
            app.getString(R.string.movie_request_year_invalid),
            dialog.findViewById<TextInputLayout>(R.id.layout_request_year)!!.error.toString(),
        )
        assertTrue(backend.calls("submit_movie_request").isEmpty())

        // A failed answer shows its message as a toast and keeps the dialog open. The test waits
        // for send to be enabled again, which marks the end of the request.
        backend.on("submit_movie_request") { JSONObject().put("success", false).put("message", "Al aangevraagd") }
        year.setText("2021")
        send.performClick()
        TestBackend.awaitUntil { send.isEnabled }
        assertEquals("Al aangevraagd", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        backend.on("submit_movie_request") { JSONObject().put("success", true) }
        send.performClick()
        // A successful answer closes the dialog.
        TestBackend.awaitUntil { !dialog.isShowing }
        val body = backend.calls("submit_movie_request").last().body
        assertEquals("Dune", body.getString("title"))
        // The year goes out as a number, not as text.
        assertEquals(2021, body.getInt("year"))
        assertEquals("sess-1", body.getString("session_id"))
        assertEquals(app.getString(R.string.movie_request_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun continueAndGenreHeadersOpenTheirCollections() {
        // Progress is stored for movie 2 (60 s of 600 s) and for id 99, which is not in the list;
        // the continue row shows only Beta, so unknown ids are left out.
        PlaybackProgressStore.savePositionMs(app, 2, 60_000, 600_000)
        PlaybackProgressStore.savePositionMs(app, 99, 60_000, 600_000)
        val activity = startFilms()
        assertEquals(listOf("Beta"), titles(activity.findViewById(R.id.recycler_continue)))

        // Clicks a header, expects an intent for CollectionMoviesActivity, starts that activity
        // with it, waits for loading to finish and returns the toolbar title followed by the movie
        // titles.
        fun openCollection(header: View): List<String> {
            header.performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(CollectionMoviesActivity::class.java.name, intent.component!!.className)
            val collection = Robolectric.buildActivity(CollectionMoviesActivity::class.java, intent).setup().get()
            TestBackend.awaitUntil { collection.findViewById<View>(R.id.collection_progress).visibility == View.GONE }
            val toolbar = collection.findViewById<MaterialToolbar>(R.id.collection_toolbar)
            return listOf(toolbar.title.toString()) + titles(collection.findViewById(R.id.collection_recycler))
        }

        assertEquals(
            listOf(app.getString(R.string.films_content_today), "Beta"),
            openCollection(activity.findViewById(R.id.section_continue_header)),
        )
        val container = activity.findViewById<LinearLayout>(R.id.genre_container)
        val drama = (0 until container.childCount).map { container.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.genre_title).text == "Drama" }
        // The Drama collection lists its movies in the same order as the Drama row.
        assertEquals(listOf("Drama", "Beta", "Alpha"), openCollection(drama.findViewById(R.id.genre_header)))
    }

    @Test
    fun sheetPlayPlaysTheFilmFromItsStoredPositionAndUnstreamableShowsUnavailable() {
        // The latch holds the playlist answer back, for at most 5 seconds, so the player cannot
        // yet know the duration when the resume position is checked.
        val playlistGate = CountDownLatch(1)
        // Two segments of 100.0 and 50.5 seconds give 150.5 s, which is the 150_500 ms duration
        // asserted after the player is ready.
        backend.on("get_hls_file_user") { playlistGate.await(5, TimeUnit.SECONDS); "#EXTM3U\n#EXTINF:100.0,\nseg0.ts\n#EXTINF:50.5,\nseg1.ts\n#EXT-X-ENDLIST\n" }
        backend.on("get_subtitle_user") { "WEBVTT\n\n00:00:01.000 --> 00:00:05.000\nBeta\n" }
        // The stored resume point for Beta is 60 s into its 150.5 s.
        PlaybackProgressStore.savePositionMs(app, 2, 60_000, 150_500)
        val activity = startFilms()
        val lastAdded = activity.findViewById<RecyclerView>(R.id.recycler_last_added)

        // Clicks the card at the given position in the last-added row, idles so the sheet fragment
        // is committed, and returns the sheet's view.
        fun openSheet(position: Int): View {
            shadowOf(Looper.getMainLooper()).idle()
            lastAdded.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val sheet = activity.supportFragmentManager.findFragmentByTag("movie_actions") as MovieActionsBottomSheet
            return sheet.requireView()
        }

        // Position 0 is Gamma, which is still converting, so the sheet shows the unavailable
        // notice instead of play.
        val gamma = openSheet(0)
        assertEquals("Gamma", gamma.findViewById<TextView>(R.id.sheet_title).text.toString())
        assertEquals(View.VISIBLE, gamma.findViewById<View>(R.id.sheet_unavailable).visibility)
        assertEquals(View.GONE, gamma.findViewById<View>(R.id.sheet_btn_play).visibility)
        (activity.supportFragmentManager.findFragmentByTag("movie_actions") as MovieActionsBottomSheet).dismissNow()

        // Position 1 is Beta, id 2, the only movie with a subtitle.
        val beta = openSheet(1)
        assertEquals("Beta", beta.findViewById<TextView>(R.id.sheet_title).text.toString())
        beta.findViewById<View>(R.id.sheet_btn_play).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)

        // The intent the play button started builds PlayerActivity; setup runs its onCreate, which
        // performs the resume seek.
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        val screen = controller.get()
        val player = screen.findViewById<PlayerView>(R.id.player_view).player as ExoPlayer
        // The playlist is still held back, so the position is the resume seek's.
        assertEquals(60_000L, player.currentPosition)
        assertEquals("Beta", screen.findViewById<MaterialToolbar>(R.id.player_toolbar).title.toString())

        playlistGate.countDown()
        TestBackend.awaitPlayerReady(player)
        assertEquals(150_500L, player.duration)
        // The playlist request carries the session id as a query parameter.
        assertEquals("sess-1", backend.calls("get_hls_file_user").single().query["session_id"])
        val item = player.currentMediaItem!!
        // The item's URI is the HLS entry URL for id 2 with the session, and a subtitle is
        // attached because Beta has one.
        assertEquals(PosterUrls.hlsStreamEntryUrl(2, "sess-1"), item.localConfiguration!!.uri.toString())
        assertFalse(item.localConfiguration!!.subtitleConfigurations.isEmpty())

        player.pause()
        // Seeking to 120 s while paused and then leaving the screen checks that onPause saves the
        // new position before the player is released.
        player.seekTo(120_000)
        controller.pause().stop().destroy()
        assertEquals(120_000L, PlaybackProgressStore.getPositionMs(app, 2))
    }
}
