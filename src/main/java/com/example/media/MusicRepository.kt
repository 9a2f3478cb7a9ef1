/*
 * Fetches music data from a backend as JSON POST requests and turns the replies into
 * MusicArtistGroup and MusicTrack lists. Each public suspend function switches to Dispatchers.IO
 * and builds a JSON body naming one request, such as a category, a search, an artist or a reorder.
 * It then hands that body and a parser lambda to the private post helper, which targets the list
 * endpoint. toggleFavorite instead calls BackendJson.post directly against the favorite endpoint.
 * Every track array in a reply is read by parseTracks. The object keeps no mutable state, and its
 * URLs are rebuilt from BuildConfig.BASE_URL on each access.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object MusicRepository {
    const val FAVORITES_CATEGORY = "Favorieten"
    const val PUBLIC_PLAYLISTS_CATEGORY = "Playlists"
    const val MY_PLAYLISTS_CATEGORY = "Mijn playlists"

    /**
     * Trailing slashes are trimmed so that joining with "/backend" never doubles the slash;
     * "host/" becomes "host", which yields "host/backend/...".
     */
    private val baseUrl get() = BuildConfig.BASE_URL.trimEnd('/')
    private val musicApiUrl get() = "$baseUrl/backend/list_music_app.php"
    internal val favoriteApiUrl get() = "$baseUrl/backend/toggle_music_favorite.php"

    suspend fun listCategories(sessionId: String): Result<List<String>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("list_categories", true)) { json ->
            val arr = json.optJSONArray("categories") ?: return@post emptyList()
            buildList {
                for (i in 0 until arr.length()) {
                    val category = arr.optString(i)
                    // Blank category names are dropped, so a reply of ["Rock", "", " "] yields
                    // only ["Rock"].
                    if (category.isNotBlank()) add(category)
                }
            }
        }
    }

    suspend fun loadCategory(sessionId: String, category: String): Result<Pair<List<MusicArtistGroup>, List<MusicTrack>>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("category", category)) { json ->
            val artists = buildList {
                // A missing artists array leaves the artist list empty, while the shuffle tracks
                // below are still parsed.
                val arr = json.optJSONArray("artists") ?: return@buildList
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    add(
                        MusicArtistGroup(
                            artist = item.optString("artist"),
                            trackCount = item.optInt("track_count")
                        )
                    )
                }
            }
            // The tracks for a category come from "shuffle_tracks", not from "tracks".
            val tracks = parseTracks(json.optJSONArray("shuffle_tracks"))
            artists to tracks
        }
    }

    suspend fun searchTracks(sessionId: String, query: String): Result<List<MusicTrack>> = withContext(Dispatchers.IO) {
        val q = query.trim()
        // Queries shorter than two characters after trimming succeed with an empty list and send
        // no request; for example, " a " becomes "a", whose length is 1.
        if (q.length < 2) return@withContext Result.success(emptyList())
        post(sessionId, JSONObject().put("search", q)) { json ->
            parseTracks(json.optJSONArray("tracks"))
        }
    }

    suspend fun loadFavorites(sessionId: String): Result<List<MusicTrack>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("category", FAVORITES_CATEGORY)) { json ->
            val tracks = parseTracks(json.optJSONArray("tracks"))
            // Fall back to the shuffle list when no plain track list is returned
            if (tracks.isEmpty()) parseTracks(json.optJSONArray("shuffle_tracks")) else tracks
        }
    }

    suspend fun loadArtistTracks(
        sessionId: String,
        category: String,
        artist: String
    ): Result<List<MusicTrack>> = withContext(Dispatchers.IO) {
        post(sessionId, JSONObject().put("category", category).put("artist", artist)) { json ->
            parseTracks(json.optJSONArray("tracks"))
        }
    }

    /**
     * The parser ignores the reply, so success carries only Unit; the ids are sent in the order
     * given.
     */
    suspend fun reorderFavorites(sessionId: String, trackIds: List<Int>): Result<Unit> = withContext(Dispatchers.IO) {
        post(
            sessionId,
            JSONObject()
                .put("reorder_favorites", true)
                .put("track_ids", org.json.JSONArray(trackIds))
        ) { }
    }

    suspend fun toggleFavorite(sessionId: String, trackId: Int): Result<Boolean> = withContext(Dispatchers.IO) {
        // The favorite endpoint has its own default error, and a reply without "is_favorite" reads
        // as false.
        BackendJson.post(
            urlString = favoriteApiUrl,
            sessionId = sessionId,
            body = JSONObject().put("track_id", trackId),
            defaultError = "Favoriet opslaan mislukt"
        ) { json ->
            json.optBoolean("is_favorite", false)
        }
    }

    fun parseTracksPublic(arr: org.json.JSONArray?): List<MusicTrack> = parseTracks(arr)

    /**
     * A null array gives an empty list. Entries that are not objects, or that have a missing or
     * blank stream_url, are skipped; three entries with one lacking a URL give two tracks. isNull
     * is also true for an absent "album" key, so a missing album becomes null, and a missing
     * duration falls back to null.
     */
    internal fun parseTracks(arr: org.json.JSONArray?): List<MusicTrack> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                val streamUrl = obj.optString("stream_url").takeIf { it.isNotBlank() } ?: continue
                add(
                    MusicTrack(
                        id = obj.optInt("id"),
                        artist = obj.optString("artist"),
                        title = obj.optString("title"),
                        album = if (obj.isNull("album")) null else obj.optString("album"),
                        category = obj.optString("category"),
                        durationFormatted = obj.optString("duration_formatted", null),
                        streamUrl = streamUrl,
                        isFavorite = obj.optBoolean("is_favorite", false)
                    )
                )
            }
        }
    }

    /**
     * All list endpoint calls share this helper, which returns BackendJson.post's Result as is.
     */
    private fun <T> post(sessionId: String, body: JSONObject, parser: (JSONObject) -> T): Result<T> =
        BackendJson.post(
            urlString = musicApiUrl,
            sessionId = sessionId,
            body = body,
            defaultError = "Muziek laden mislukt",
            parser = parser
        )
}
