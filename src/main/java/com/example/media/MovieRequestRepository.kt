/*
 * Wraps the movie-request backend calls as suspend functions that each switch to the IO
 * dispatcher, build a JSON payload and pass it with the session id to postJson. postJson forwards
 * to BackendJson.post with one shared failure message, and each caller's parse lambda turns the
 * response object into its Result value. Only listMine reads the response, mapping its requests
 * array through parseUserRequest.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object MovieRequestRepository {
    /**
     * Trailing slashes are trimmed so appending "/backend/..." never produces a double slash.
     */
    private val baseUrl: String
        get() = BuildConfig.BASE_URL.trimEnd('/')

    suspend fun submit(sessionId: String, title: String, year: Int?): Result<Unit> =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("title", title)
            // A null year is left out of the payload entirely rather than sent as JSON null.
            if (year != null) body.put("year", year)
            postJson("$baseUrl/backend/submit_movie_request.php", sessionId, body) { Unit }
        }

    suspend fun listMine(sessionId: String): Result<List<UserMovieRequest>> =
        withContext(Dispatchers.IO) {
            // A missing requests array yields an empty list, and entries that are not objects are
            // skipped, so the list can be shorter than the array.
            postJson(
                "$baseUrl/backend/get_my_movie_requests.php",
                sessionId,
                JSONObject(),
            ) { json ->
                val arr = json.optJSONArray("requests") ?: return@postJson emptyList()
                buildList {
                    for (i in 0 until arr.length()) {
                        arr.optJSONObject(i)?.let { add(parseUserRequest(it)) }
                    }
                }
            }
        }

    suspend fun cancel(sessionId: String, requestId: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            postJson(
                "$baseUrl/backend/cancel_movie_request.php",
                sessionId,
                JSONObject().put("request_id", requestId),
            ) { Unit }
        }

    suspend fun registerPushToken(sessionId: String, fcmToken: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            postJson(
                "$baseUrl/backend/register_push_token.php",
                sessionId,
                JSONObject()
                    .put("fcm_token", fcmToken)
                    .put("device_info", "Moviehub Android"),
            ) { Unit }
        }

    /**
     * isNull is true for absent keys as well as JSON null, so year and linked_movie_id become null
     * in both cases, while status falls back to open.
     */
    private fun parseUserRequest(json: JSONObject): UserMovieRequest =
        UserMovieRequest(
            id = json.optInt("id"),
            title = json.optString("title"),
            year = if (json.isNull("year")) null else json.optInt("year"),
            createdAt = json.optString("created_at", null),
            updatedAt = json.optString("updated_at", null),
            status = json.optString("status", "open"),
            linkedMovieId = if (json.isNull("linked_movie_id")) null else json.optInt("linked_movie_id"),
        )

    private fun <T> postJson(
        url: String,
        sessionId: String,
        payload: JSONObject,
        parse: (JSONObject) -> T,
    ): Result<T> {
        return BackendJson.post(url, sessionId, payload, "Verzoek mislukt", parse)
    }
}
