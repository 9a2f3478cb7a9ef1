/*
 * Holds the setup and helpers that the music tests share. setUpMusic installs a fresh TestBackend,
 * stores a logged-in session and calls the playlist repository before each test. tearDownMusic
 * takes down every screen opened through start and releases the player. The JSON builders make
 * backend rows and success answers. The view helpers idle the main looper before touching views,
 * so pending layout and posted work have run.
 */
package com.example.media

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** What the music tests share: the backend, starting screens, rows, dialogs and dragging. */
abstract class MusicTestBase {
    /**
     * Read on each access and cast to MediaApp, which throws if the test application is another
     * class.
     */
    protected val app get() = RuntimeEnvironment.getApplication() as MediaApp
    protected lateinit var backend: TestBackend
    /**
     * The controllers are kept so that tearDown can take every started screen down.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @Before
    fun setUpMusic() {
        backend = TestBackend().install()
        TestBackend.storeSession()
        // Called before each test for its effect; the returned value is dropped.
        MusicPlaylistRepository.consumeMineListDirty()
    }

    @After
    fun tearDownMusic() {
        // Destroyed screens unregister their player bars; the player and its state are released.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        MusicPlayerController.release()
        // Runs what the destroy and release calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * duration_formatted is "3:0" plus the id, so id 7 gives "3:07" and id 12 gives "3:012"; album
     * is always JSON null.
     */
    protected fun track(id: Int, title: String, artist: String = "Artiest", favorite: Boolean = false) =
        JSONObject().put("id", id).put("title", title).put("artist", artist).put("category", "Rock")
            .put("album", JSONObject.NULL).put("duration_formatted", "3:0$id")
            .put("stream_url", "https://cdn.test/$id.mp3").put("is_favorite", favorite)

    protected fun playlist(id: Int, name: String, public: Boolean = true, hidden: Boolean = false) =
        JSONObject().put("id", id).put("name", name).put("owner_username", "jan").put("is_public", public)
            .put("is_mine", true).put("is_hidden_by_admin", hidden).put("track_count", 2)

    /**
     * Without a key the answer is just success true; a value is stored as given, so it may be an
     * array, a boolean or a number.
     */
    protected fun ok(key: String? = null, value: Any? = null): JSONObject =
        JSONObject().put("success", true).also { if (key != null) it.put(key, value) }

    protected fun array(vararg items: JSONObject) = JSONArray().also { a -> items.forEach { a.put(it) } }

    protected fun <T : Activity> start(cls: Class<T>, extras: Intent.() -> Unit = {}): T {
        // setup() runs the activity through create, start and resume before the test touches it.
        val controller = Robolectric.buildActivity(cls, Intent(app, cls).apply(extras)).setup()
        screens.add(controller)
        return controller.get()
    }

    protected fun row(list: RecyclerView, position: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        // The !! fails when no view holder is laid out at that position.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    protected fun assertStarted(from: Activity, cls: Class<*>): Intent {
        // nextStartedActivity consumes the intent, and with none the component read fails; the
        // intent is returned so callers can check its extras.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return intent
    }

    protected fun confirmDialog() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Drags row [from] onto row [to] through the list's ItemTouchHelper and lets go. */
    protected fun drag(list: RecyclerView, from: Int, to: Int) {
        // single() fails unless exactly one ItemTouchHelper is attached to the list.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }
            .filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Called only to idle the main looper, so the view holders exist.
        row(list, 0)
        val source = list.findViewHolderForAdapterPosition(from)!!
        callback.onMove(list, source, list.findViewHolderForAdapterPosition(to)!!)
        // clearView stands for letting go; the favourites test sees its reorder request only after
        // this call.
        callback.clearView(list, source)
    }

    /**
     * Takes the latest call with that name, and throws NoSuchElementException when there is none.
     */
    protected fun sent(name: String): JSONObject = backend.calls(name).last().body
}
