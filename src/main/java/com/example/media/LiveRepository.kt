/*
 * Fetches the live streams list from the backend. loadStreams runs on the IO dispatcher and posts
 * the session id as JSON. It checks the HTTP status and then the body's success flag, and filters
 * the streams array into LiveStream values, using parseStreamId to normalise ids. Each failure it
 * catches, including network exceptions, is returned as Result.failure rather than thrown. The
 * object keeps no mutable state, and the caller supplies the HTTP client.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object LiveRepository {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    private val baseUrl: String
        get() = BuildConfig.BASE_URL.trimEnd('/')

    suspend fun loadStreams(
        sessionId: String,
        httpClient: OkHttpClient,
    ): Result<List<LiveStream>> = withContext(Dispatchers.IO) {
        // A blank session returns before any request is built.
        if (sessionId.isBlank()) {
            return@withContext Result.failure(IllegalStateException("Geen sessie"))
        }
        // toHttpUrlOrNull yields null for a malformed base URL, which becomes a failure result
        // instead of an exception from the builder.
        val url = "$baseUrl/backend/get_live_streams.php".toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))
        val bodyJson = JSONObject().put("session_id", sessionId).toString()
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        try {
            httpClient.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // Uses the JSON "message" field when the error body parses. Otherwise it falls
                    // back to the status code, so a 500 with an HTML body gives "Fout 500".
                    val msg = try {
                        JSONObject(text).optString("message", "Fout ${response.code}")
                    } catch (_: Exception) {
                        "Fout ${response.code}"
                    }
                    return@withContext Result.failure(Exception(msg))
                }
                val root = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return@withContext Result.failure(Exception("Ongeldig antwoord"))
                }
                // Even an HTTP success counts as a failure when "success" is absent or false.
                if (!root.optBoolean("success", false)) {
                    return@withContext Result.failure(
                        Exception(root.optString("message", "Live-lijst ophalen mislukt")),
                    )
                }
                // A missing streams array is treated as an empty list, not an error.
                val arr = root.optJSONArray("streams")
                    ?: return@withContext Result.success(emptyList())
                val list = ArrayList<LiveStream>(arr.length())
                for (i in 0 until arr.length()) {
                    // Entries are skipped silently when they are not objects, lack an id, have a
                    // blank title or have no source, so the result can be shorter than the array.
                    val o = arr.optJSONObject(i) ?: continue
                    val id = parseStreamId(o) ?: continue
                    val title = o.optString("title", "").trim()
                    if (title.isEmpty()) continue
                    val streamUrl = o.optString("stream_url", "").takeIf { it.isNotBlank() }
                    val hlsPath = o.optString("hls_path", "").takeIf { it.isNotBlank() }
                    // A stream is only listed when it has at least one playable source.
                    if (streamUrl == null && hlsPath == null) continue
                    list.add(LiveStream(id = id, title = title, streamUrl = streamUrl, hlsPath = hlsPath))
                }
                Result.success(list)
            }
        } catch (e: Exception) {
            // Catches exceptions thrown by execute, such as IO errors; use has already closed the
            // response by then.
            Result.failure(e)
        }
    }

    private fun parseStreamId(o: JSONObject): String? {
        // An absent id and a JSON null id are both rejected.
        if (!o.has("id") || o.isNull("id")) return null
        val raw = o.get("id")
        // A numeric id becomes its string form, so 42 gives "42". Other values are trimmed, and a
        // blank result is rejected.
        return when (raw) {
            is Number -> raw.toString()
            else -> raw.toString().trim().takeIf { it.isNotEmpty() }
        }
    }
}
