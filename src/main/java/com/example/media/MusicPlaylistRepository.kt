/*
 * Sends playlist actions to one backend endpoint as JSON POST bodies keyed by an "action" field,
 * and turns the replies into summary or detail objects. Each public call switches to the IO
 * dispatcher, builds a body and passes it, with a reply parser, to the private post helper, which
 * returns a Result. Successful create, update, delete, add-track and remove-track calls set a
 * shared atomic flag. consumeMineListDirty reads and clears that flag in one step. Reorder and
 * admin hiding leave the flag untouched.
 */
package com.example.media

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP-client voor [/backend/music_playlists_app.php].
 */
object MusicPlaylistRepository {

    /**
     * Starts false. Only successful edits and markMineListDirty set it, and only
     * consumeMineListDirty clears it.
     */
    private val mineListDirty = AtomicBoolean(false)

    fun markMineListDirty() {
        mineListDirty.set(true)
    }

    /**
     * getAndSet reads and clears in one atomic step, so if two callers race after one edit, only
     * one of them gets true.
     */
    fun consumeMineListDirty(): Boolean = mineListDirty.getAndSet(false)

    private fun markMineListMutated() {
        markMineListDirty()
    }

    /**
     * trimEnd strips any trailing slash from the base, so joining it with the endpoint path leaves
     * a single slash.
     */
    private val baseUrl: String
        get() = BuildConfig.BASE_URL.trimEnd('/')

    private val playlistApiUrl: String
        get() = "$baseUrl/backend/music_playlists_app.php"

    /**
     * A reply without a "playlists" array yields an empty list rather than an error.
     */
    suspend fun listMine(sessionId: String): Result<List<MusicPlaylistSummary>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("action", "list_mine")) { j ->
            parsePlaylists(j.optJSONArray("playlists"))
        }
    }

    suspend fun listPublic(sessionId: String): Result<List<MusicPlaylistSummary>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("action", "list_public")) { j ->
            parsePlaylists(j.optJSONArray("playlists"))
        }
    }

    suspend fun listPublicAdmin(sessionId: String): Result<List<MusicPlaylistSummary>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("action", "admin_list_public")) { j ->
            parsePlaylists(j.optJSONArray("playlists"))
        }
    }

    suspend fun get(sessionId: String, playlistId: Int): Result<MusicPlaylistDetail> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("action", "get").put("playlist_id", playlistId)) { j ->
            val p = parsePlaylist(j.optJSONObject("playlist")) ?: throw IllegalStateException("Playlist ontbreekt")
            val tracks = MusicRepository.parseTracksPublic(j.optJSONArray("tracks"))
            MusicPlaylistDetail(p, tracks)
        }
    }

    suspend fun create(sessionId: String, name: String): Result<MusicPlaylistSummary> = withContext(Dispatchers.IO) {
        // The name is trimmed before sending, and the dirty flag is set only when the Result
        // succeeds.
        post(sessionId, JSONObject().put("action", "create").put("name", name.trim())) { j ->
            parsePlaylist(j.optJSONObject("playlist")) ?: throw IllegalStateException("Playlist ontbreekt")
        }.onSuccess { markMineListMutated() }
    }

    suspend fun update(
        sessionId: String,
        playlistId: Int,
        name: String? = null,
        isPublic: Boolean? = null,
    ): Result<MusicPlaylistSummary> = withContext(Dispatchers.IO) {
        // Only non-null arguments are added to the body. For example, update(s, 5, isPublic =
        // true) sends action, playlist_id 5 and is_public true, but no name key.
        val body = JSONObject().put("action", "update").put("playlist_id", playlistId)
        if (name != null) body.put("name", name.trim())
        if (isPublic != null) body.put("is_public", isPublic)
        post(sessionId, body) { j ->
            parsePlaylist(j.optJSONObject("playlist")) ?: throw IllegalStateException("Playlist ontbreekt")
        }.onSuccess { markMineListMutated() }
    }

    suspend fun delete(sessionId: String, playlistId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        // The empty parser ignores the reply body, so success carries only Unit.
        post(sessionId, JSONObject().put("action", "delete").put("playlist_id", playlistId)) { }
            .onSuccess { markMineListMutated() }
    }

    suspend fun addTrack(sessionId: String, playlistId: Int, trackId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        post(
            sessionId,
            JSONObject().put("action", "add_track").put("playlist_id", playlistId).put("track_id", trackId),
        ) { }.onSuccess { markMineListMutated() }
    }

    suspend fun removeTrack(sessionId: String, playlistId: Int, trackId: Int): Result<Unit> = withContext(Dispatchers.IO) {
        post(
            sessionId,
            JSONObject().put("action", "remove_track").put("playlist_id", playlistId).put("track_id", trackId),
        ) { }.onSuccess { markMineListMutated() }
    }

    /**
     * The track ids are sent in list order as a JSON array.
     */
    suspend fun reorder(sessionId: String, playlistId: Int, trackIds: List<Int>): Result<Unit> = withContext(Dispatchers.IO) {
        post(
            sessionId,
            JSONObject().put("action", "reorder").put("playlist_id", playlistId)
                .put("track_ids", JSONArray(trackIds)),
        ) { }
    }

    suspend fun adminSetHidden(sessionId: String, playlistId: Int, hidden: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        post(
            sessionId,
            JSONObject().put("action", "admin_set_hidden").put("playlist_id", playlistId).put("hidden", hidden),
        ) { }
    }

    private fun parsePlaylists(arr: JSONArray?): List<MusicPlaylistSummary> {
        // A null array gives an empty list.
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                // The continue skips entries that are not objects or have no positive id, so the
                // result can be shorter than the array. For example, ids 3, 0 and 7 give two
                // summaries.
                add(parsePlaylist(arr.optJSONObject(i)) ?: continue)
            }
        }
    }

    private fun parsePlaylist(o: JSONObject?): MusicPlaylistSummary? {
        if (o == null) return null
        // A missing or non-numeric id becomes 0 and is rejected below. The other fields fall back
        // to an empty string, false or 0.
        val id = o.optInt("id", 0)
        if (id <= 0) return null
        return MusicPlaylistSummary(
            id = id,
            name = o.optString("name"),
            ownerUsername = o.optString("owner_username"),
            isPublic = o.optBoolean("is_public", false),
            isMine = o.optBoolean("is_mine", false),
            isHiddenByAdmin = o.optBoolean("is_hidden_by_admin", false),
            trackCount = o.optInt("track_count", 0),
        )
    }

    /** POST naar de playlist-API; zie BackendJson.post. */
    private fun <T> post(
        sessionId: String,
        body: JSONObject,
        parser: (JSONObject) -> T,
    ): Result<T> = BackendJson.post(playlistApiUrl, sessionId, body, "Actie mislukt", parser)
}
