/*
 * Drives the music screens under Robolectric against TestBackend handlers and checks both the
 * requests the screens send and what they show, start or play. Each test registers answers for a
 * backend name before starting a screen. It then waits with awaitUntil for the background load to
 * fill the list, clicks rows or buttons, and reads the next started activity, the player queue or
 * the Cast stub's session. The player singletons and the screens are released by MusicTestBase
 * after each test.
 */
package com.example.media

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Categories, search, browse, an artist's tracks, favourites, public playlists and casting. */
@RunWith(RobolectricTestRunner::class)
class MusicScreensTest : MusicTestBase() {

    /**
     * The URL the player and the Cast queue are expected to get for a track, built from BASE_URL
     * and the default "sess-1" from storeSession rather than from the track's stream_url field;
     * trimEnd keeps a base ending in '/' from giving a doubled slash.
     */
    private fun streamUrl(id: Int) = "${BuildConfig.BASE_URL.trimEnd('/')}/backend/get_music_file_app.php?id=$id&session_id=sess-1"

    /**
     * The cast throws ClassCastException while the list still holds another adapter, such as the
     * category one, so callers first wait for this adapter type.
     */
    private fun tracksOf(list: RecyclerView) = (list.adapter as MusicTrackListAdapter).currentTracks().map { it.title }

    @Test
    fun categoriesOpenTheirScreensAndSearchListsTracks() {
        // One handler serves both requests: the category load sets list_categories, while the
        // search request lacks it and gets the single track back.
        backend.on("list_music_app") { call ->
            if (call.body.optBoolean("list_categories")) {
                ok("categories", org.json.JSONArray(listOf("Favorieten", "Mijn playlists", "Playlists", "Rock")))
            } else {
                ok("tracks", array(track(7, "Zoekhit")))
            }
        }
        val screen = start(MusicCategoryActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.music_category_list)
        TestBackend.awaitUntil { list.adapter?.itemCount == 4 }
        // The first three rows are fixed entries that each open their own screen; assertStarted
        // takes the next started intent, so each click is checked before the next one.
        val targets = listOf(
            MusicFavoritesActivity::class.java,
            MusicMyPlaylistsActivity::class.java,
            MusicPublicPlaylistsActivity::class.java,
        )
        targets.forEachIndexed { i, cls -> row(list, i).performClick(); assertStarted(screen, cls) }
        // Any other name, Rock at row 3 here, opens the browse screen with that name as its
        // category extra.
        row(list, 3).performClick()
        assertEquals("Rock", assertStarted(screen, MusicBrowseActivity::class.java).getStringExtra("category"))

        // The spaces are there on purpose: the request at 54 must carry the trimmed "zoek".
        screen.findViewById<TextInputEditText>(R.id.music_search_input).setText(" zoek ")
        // Moves the main looper's clock 400 ms on, so that search work posted with a delay gets to
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // Results replace the category adapter, so waiting on the adapter type keeps tracksOf's
        // cast from failing.
        TestBackend.awaitUntil { list.adapter is MusicTrackListAdapter }
        assertEquals("zoek", sent("list_music_app").getString("search"))
        assertEquals(listOf("Zoekhit"), tracksOf(list))
    }

    @Test
    fun browseListsArtistsAndShufflesTheCategory() {
        backend.on("list_music_app") {
            // One answer carries both the artist rows and shuffle_tracks, so the shuffle click at
            // 74 plays tracks 1 and 2.
            ok("artists", array(org.json.JSONObject().put("artist", "Alpha").put("track_count", 2)))
                .put("shuffle_tracks", array(track(1, "Een"), track(2, "Twee")))
        }
        val screen = start(MusicBrowseActivity::class.java) { putExtra("category", "Rock") }
        val list = screen.findViewById<RecyclerView>(R.id.music_artist_list)
        TestBackend.awaitUntil { list.adapter != null }
        assertEquals("Rock", sent("list_music_app").getString("category"))
        val artist = row(list, 0)
        // A track_count of 2 is shown as "2 nummers".
        assertEquals("2 nummers", artist.findViewById<TextView>(R.id.music_artist_count).text.toString())
        artist.performClick()
        val opened = assertStarted(screen, MusicArtistActivity::class.java)
        assertEquals("Rock" to "Alpha", opened.getStringExtra("category") to opened.getStringExtra("artist"))

        screen.findViewById<View>(R.id.music_shuffle).performClick()
        assertTrue(MusicPlayerController.shuffleEnabled)
        // The queue is compared as a set because shuffling may reorder it.
        assertEquals(setOf("1", "2"), (0 until app.musicPlayer.mediaItemCount).map { app.musicPlayer.getMediaItemAt(it).mediaId }.toSet())
        // Shuffling also has to start the playback service, read here as the next started service.
        assertEquals(MusicPlaybackService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun artistTrackRowPlaysThatTrackAndPlayAllTheList() {
        backend.on("list_music_app") { ok("tracks", array(track(1, "Een"), track(2, "Twee"))) }
        val screen = start(MusicArtistActivity::class.java) {
            putExtra(MusicArtistActivity.EXTRA_CATEGORY, "Rock")
            putExtra(MusicArtistActivity.EXTRA_ARTIST, "Alpha")
        }
        val list = screen.findViewById<RecyclerView>(R.id.music_track_list)
        TestBackend.awaitUntil { list.adapter != null }
        assertEquals("Alpha", sent("list_music_app").getString("artist"))

        // Clicking row 1 must start at Twee, and the stream URL is built from its id 2.
        row(list, 1).performClick()
        assertEquals("Twee", MusicPlayerController.currentTrack()?.title)
        assertEquals(streamUrl(2), app.musicPlayer.currentMediaItem!!.localConfiguration!!.uri.toString())

        // Play all replaces the queue with both tracks and starts at the first.
        screen.findViewById<View>(R.id.music_artist_play_all).performClick()
        assertEquals(2, app.musicPlayer.mediaItemCount)
        assertEquals("Een", MusicPlayerController.currentTrack()?.title)
    }

    @Test
    fun favoritesHeartRemovesTrackAndDragSavesOrder() {
        // The presence of reorder_favorites tells the save-order request apart from the list load.
        backend.on("list_music_app") { call ->
            if (call.body.has("reorder_favorites")) ok()
            else ok("tracks", array(track(1, "Een", favorite = true), track(2, "Twee", favorite = true), track(3, "Drie", favorite = true)))
        }
        backend.on("toggle_music_favorite") { ok("is_favorite", false) }
        val screen = start(MusicFavoritesActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.music_favorites_list)
        TestBackend.awaitUntil { list.adapter != null }
        assertEquals("Favorieten", sent("list_music_app").getString("category"))
        assertEquals("Favorieten", screen.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())

        // The heart on row 0 toggles track 1; because the answer says is_favorite false, that row
        // must leave the list.
        row(list, 0).findViewById<View>(R.id.music_track_favorite).performClick()
        TestBackend.awaitUntil { tracksOf(list) == listOf("Twee", "Drie") }
        assertEquals(1, sent("toggle_music_favorite").getInt("track_id"))

        // After the removal the list is [Twee (2), Drie (3)]; dragging row 1 onto row 0 gives
        // [Drie, Twee], so the order sent is [3,2].
        drag(list, 1, 0)
        // The reorder request goes out on another thread, so the test waits until it is recorded
        // before sent() reads the last call.
        TestBackend.awaitUntil { backend.calls("list_music_app").any { it.body.has("reorder_favorites") } }
        assertEquals("[3,2]", sent("list_music_app").getJSONArray("track_ids").toString())
    }

    @Test
    fun publicPlaylistsOpenReadOnlyDetail() {
        backend.on("music_playlists_app") { ok("playlists", array(playlist(5, "Zomer"))) }
        val screen = start(MusicPublicPlaylistsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.music_playlist_recycler)
        TestBackend.awaitUntil { list.adapter?.itemCount == 1 }
        assertEquals("list_public", sent("music_playlists_app").getString("action"))
        // The public list hides the button for making a playlist.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.music_playlist_fab).visibility)
        // playlist() sets track_count 2 and is_public true, and the row shows these as "2 nummers
        // · Openbaar".
        assertEquals("2 nummers · Openbaar", row(list, 0).findViewById<TextView>(R.id.music_playlist_meta).text.toString())

        row(list, 0).performClick()
        val opened = assertStarted(screen, MusicPlaylistDetailActivity::class.java)
        assertEquals(5, opened.getIntExtra("playlist_id", 0))
        assertTrue(opened.getBooleanExtra("read_only", false))
    }

    @Test
    fun castFromFavoritesConnectsFirstThenLoadsTheQueue() {
        backend.on("list_music_app") { ok("tracks", array(track(1, "Een", "Alpha"), track(2, "Twee", "Beta"))) }
        val screen = start(MusicFavoritesActivity::class.java)
        TestBackend.awaitUntil { screen.findViewById<RecyclerView>(R.id.music_favorites_list).adapter != null }
        val castContext = CastContext.getSharedInstance(app)
        val cast = screen.findViewById<View>(R.id.music_favorites_cast)

        // The first click finds no session and shows the connect-first toast; a session exists
        // afterwards, but nothing has been queued yet.
        cast.performClick()
        assertEquals(app.getString(R.string.music_cast_connect_first), ShadowToast.getTextOfLatestToast())
        val session = castContext.sessionManager.currentCastSession!!
        assertNull(session.remoteMediaClient!!.mediaStatus)

        // With the session in place, the second click loads both favourites as the remote queue.
        cast.performClick()
        assertEquals(app.getString(R.string.music_cast_started), ShadowToast.getTextOfLatestToast())
        val queue = session.remoteMediaClient!!.mediaStatus!!.queueItems.map { it.media }
        // The content ids are the app's stream URLs, not the tracks' stream_url values.
        assertEquals(listOf(streamUrl(1), streamUrl(2)), queue.map { it.contentId })
        assertEquals(listOf("Een", "Twee"), queue.map { it.metadata!!.getString(MediaMetadata.KEY_TITLE) })
        assertEquals(listOf("Alpha", "Beta"), queue.map { it.metadata!!.getString(MediaMetadata.KEY_ARTIST) })
        // The receiver id comes from the CastOptions that the manifest's options provider builds.
        assertEquals("CC1AD845", session.receiverApplicationId)
    }
}
