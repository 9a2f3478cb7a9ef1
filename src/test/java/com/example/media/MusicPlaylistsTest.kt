/*
 * Robolectric tests for the playlist screens: creating and opening your own playlists, a failed
 * load followed by an empty reload, the detail screen's public switch, reordering and deletion,
 * adding a track through the picker sheet, and the admin hide and show flow. Each backend handler
 * switches on the request's `action` field. Some handlers keep the server state in local
 * variables, so later list replies show earlier changes. The tests wait on the UI or on recorded
 * calls, then check the bodies sent for `music_playlists_app`.
 */
package com.example.media

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** My playlists, the playlist detail, adding a track to a playlist and the admin moderation. */
@RunWith(RobolectricTestRunner::class)
class MusicPlaylistsTest : MusicTestBase() {

    @Test
    fun myPlaylistsCreateOneAndOpenItEditable() {
        // Acts as the server's store: create appends to it, and every other action lists its
        // contents.
        val mine = mutableListOf<JSONObject>()
        backend.on("music_playlists_app") { call ->
            if (call.body.getString("action") == "create") {
                // A created playlist gets id 9 and is private.
                ok("playlist", playlist(9, call.body.getString("name"), public = false).also { mine.add(it) })
            } else {
                ok("playlists", array(*mine.toTypedArray()))
            }
        }
        val screen = start(MusicMyPlaylistsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.music_playlist_recycler)
        // The store starts empty, so the first load shows the empty view.
        TestBackend.awaitUntil { screen.findViewById<View>(R.id.music_playlist_empty).visibility == View.VISIBLE }
        assertEquals("list_mine", sent("music_playlists_app").getString("action"))

        screen.findViewById<View>(R.id.music_playlist_fab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Spaces around the name are trimmed before the create request is sent.
        dialog.findViewById<TextInputEditText>(R.id.input_playlist_name)!!.setText("  Mix ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The row appears once the list is reloaded after the create.
        TestBackend.awaitUntil { list.adapter?.itemCount == 1 }
        assertEquals("Mix", backend.calls("music_playlists_app").single { it.body.getString("action") == "create" }.body.getString("name"))

        row(list, 0).performClick()
        val opened = assertStarted(screen, MusicPlaylistDetailActivity::class.java)
        assertEquals(9, opened.getIntExtra("playlist_id", 0))
        // The read default is true, so reading false proves the screen sent the extra as false.
        assertEquals(false, opened.getBooleanExtra("read_only", true))
    }

    @Test
    fun myPlaylistsFailedLoadShowsTheErrorThenAnEmptyReloadTheEmptyText() {
        // The handler reads this flag on each call, so flipping it changes later replies.
        var failing = true
        // A dropped connection fails the load with an exception that has no message.
        backend.on("music_playlists_app") { if (failing) throw IOException() else ok("playlists", array()) }
        val screen = Robolectric.buildActivity(MusicMyPlaylistsActivity::class.java).setup()
        val empty = screen.get().findViewById<TextView>(R.id.music_playlist_empty)
        val failed = app.getString(R.string.error_generic)
        // An exception without a message falls back to the generic error, shown in the empty view
        // and as a toast.
        TestBackend.awaitUntil { empty.text.toString() == failed }
        assertEquals(failed, ShadowToast.getTextOfLatestToast())

        failing = false
        // The list is marked dirty before the resume so that it is fetched again.
        MusicPlaylistRepository.markMineListDirty()
        screen.pause().resume()
        // The empty reply now shows the empty-list text in place of the error.
        TestBackend.awaitUntil { empty.text.toString() == app.getString(R.string.music_my_playlists_empty) }
        assertEquals(View.VISIBLE, empty.visibility)
        screen.pause().stop().destroy()
    }

    @Test
    fun playlistDetailSwitchesPublicReordersAndDeletes() {
        // "get" returns a private playlist with tracks 1 and 2; "update" returns it as public.
        backend.on("music_playlists_app") { call ->
            when (call.body.getString("action")) {
                "get" -> ok("playlist", playlist(5, "Zomer", public = false)).put("tracks", array(track(1, "Een"), track(2, "Twee")))
                "update" -> ok("playlist", playlist(5, "Zomer", public = true))
                else -> ok()
            }
        }
        val screen = start(MusicPlaylistDetailActivity::class.java) {
            putExtra("playlist_id", 5)
            putExtra("read_only", false)
        }
        val list = screen.findViewById<RecyclerView>(R.id.music_playlist_track_list)
        TestBackend.awaitUntil { list.adapter != null }
        assertEquals("Zomer", screen.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())

        // Tapping the row toggles the switch and sends an update with the new state.
        screen.findViewById<View>(R.id.music_playlist_detail_public_row).performClick()
        TestBackend.awaitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.music_playlist_saved) }
        assertEquals(true, sent("music_playlists_app").getBoolean("is_public"))
        assertTrue(screen.findViewById<MaterialSwitch>(R.id.music_playlist_detail_public).isChecked)

        // Dragging row 0 onto row 1 swaps the two tracks.
        drag(list, 0, 1)
        TestBackend.awaitUntil { sent("music_playlists_app").getString("action") == "reorder" }
        // The reorder request sends the full new order of track ids.
        assertEquals("[2,1]", sent("music_playlists_app").getJSONArray("track_ids").toString())
        // The moved row plays the track it now shows, at its new place in the queue.
        TestBackend.awaitUntil { (list.adapter as MusicTrackListAdapter).currentTracks().first().title == "Twee" }
        // Row 0 now holds the second track, and tapping it plays that track at queue index 0.
        row(list, 0).performClick()
        assertEquals("Twee" to 0, MusicPlayerController.currentTrack()?.title to app.musicPlayer.currentMediaItemIndex)

        screen.findViewById<View>(R.id.music_playlist_delete_btn).performClick()
        confirmDialog()
        // The screen closes after the confirmed delete.
        TestBackend.awaitUntil { screen.isFinishing }
        assertEquals(5, sent("music_playlists_app").getInt("playlist_id"))
        assertEquals("delete", sent("music_playlists_app").getString("action"))
    }

    @Test
    fun trackPlaylistButtonAddsTheTrackToAChosenPlaylist() {
        // One track with id 3; the picker below lists one playlist with id 5.
        backend.on("list_music_app") { ok("tracks", array(track(3, "Drie"))) }
        backend.on("music_playlists_app") { call ->
            if (call.body.getString("action") == "list_mine") ok("playlists", array(playlist(5, "Zomer"))) else ok()
        }
        val screen = start(MusicArtistActivity::class.java) { putExtra("artist", "Alpha") }
        val list = screen.findViewById<RecyclerView>(R.id.music_track_list)
        TestBackend.awaitUntil { list.adapter != null }

        // The row's playlist button opens a bottom sheet, found by its tag once the looper has
        // idled.
        row(list, 0).findViewById<View>(R.id.music_track_playlist).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = screen.supportFragmentManager.findFragmentByTag("music_playlist_picker")!!
        val choices = sheet.requireView().findViewById<RecyclerView>(R.id.playlist_picker_list)
        // The sheet loads the user's playlists asynchronously.
        TestBackend.awaitUntil { choices.adapter?.itemCount == 1 }
        row(choices, 0).performClick()
        TestBackend.awaitUntil { ShadowToast.getTextOfLatestToast() == screen.getString(R.string.music_playlist_added) }
        val added = sent("music_playlists_app")
        // The request carries the action, the chosen playlist id and the track id.
        assertEquals(listOf("add_track", 5, 3), listOf(added.getString("action"), added.getInt("playlist_id"), added.getInt("track_id")))
    }

    @Test
    fun adminHidesAndShowsAPublicPlaylist() {
        // An admin session, which the admin screen's moderation flow is used with here.
        TestBackend.storeSession(admin = true)
        // The server's hidden state; each list reply reflects the latest `admin_set_hidden` call.
        var hidden = false
        backend.on("music_playlists_app") { call ->
            if (call.body.getString("action") == "admin_set_hidden") {
                hidden = call.body.getBoolean("hidden")
                ok()
            } else {
                ok("playlists", array(playlist(5, "Zomer", hidden = hidden)))
            }
        }
        val screen = start(AdminMusicPlaylistsActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.music_playlist_recycler)
        TestBackend.awaitUntil { list.adapter?.itemCount == 1 }
        // The admin screen lists public playlists, not the user's own.
        assertEquals("admin_list_public", sent("music_playlists_app").getString("action"))
        assertEquals(screen.getString(R.string.admin_music_playlists), screen.findViewById<MaterialToolbar>(R.id.toolbar).title.toString())
        fun action() = row(list, 0).findViewById<MaterialButton>(R.id.admin_playlist_action)

        // A visible playlist offers the hide label; after a confirmed tap the label becomes the
        // show label once the list reloads.
        assertEquals("Verbergen", action().text.toString())
        action().performClick()
        confirmDialog()
        TestBackend.awaitUntil { action().text.toString() == "Tonen" }
        // The confirm dialog sent `hidden` true.
        assertTrue(hidden)
        assertEquals(screen.getString(R.string.admin_music_playlist_hidden), ShadowToast.getTextOfLatestToast())

        // A second confirmed tap sends `hidden` false, and the label changes back.
        action().performClick()
        confirmDialog()
        TestBackend.awaitUntil { action().text.toString() == "Verbergen" }
        assertEquals(false, hidden)
    }
}
