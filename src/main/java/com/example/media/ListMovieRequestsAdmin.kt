package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Haalt de Watchverzoekjes-lijst op, gefilterd op [filter]. Roept
 * get_movie_requests_admin.php aan.
 */
suspend fun AuthRepository.listMovieRequestsAdmin(filter: String): AdminRequestsResult = withContext(Dispatchers.IO) {
    // Same session rule as the other admin calls: blank after trimming means no request is sent.
    val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
    if (sessionId.isEmpty()) {
        return@withContext AdminRequestsResult.Failure("Geen actieve sessie")
    }

    val url = "$baseUrl/backend/get_movie_requests_admin.php".toHttpUrlOrNull()
        ?: return@withContext AdminRequestsResult.Failure("Ongeldige server-URL")

    val bodyJson = JSONObject()
        .put("session_id", sessionId)
        .put("filter", filter)
        .put("limit", 300)
        .toString()

    val request = Request.Builder()
        .url(url)
        .post(bodyJson.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()

    try {
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string() ?: ""
            // An unparseable body becomes a failure with a fixed message instead of throwing.
            val json = try {
                JSONObject(responseText)
            } catch (_: Exception) {
                return@withContext AdminRequestsResult.Failure("Onverwacht antwoord van server")
            }

            // Anything but an explicit true for "success" is a failure, using the server message
            // if given.
            if (!json.optBoolean("success", false)) {
                return@withContext AdminRequestsResult.Failure(
                    json.optString("message", "Verzoekjes laden mislukt")
                )
            }

            // The open count defaults to zero when the server leaves it out.
            val openCount = json.optInt("open_count", 0)
            val requestsJson = json.optJSONArray("requests")
            val requests = mutableListOf<AdminMovieRequest>()
            if (requestsJson != null) {
                for (i in 0 until requestsJson.length()) {
                    // Non-object entries are dropped without affecting the reported open count.
                    val o = requestsJson.optJSONObject(i) ?: continue
                    requests.add(
                        AdminMovieRequest(
                            id = o.optInt("id"),
                            username = o.optString("username"),
                            title = o.optString("title"),
                            year = if (o.isNull("year")) null else o.optInt("year"),
                            createdAt = o.optString("created_at", null),
                            status = o.optString("status", "open"),
                            linkedMovieId = if (o.isNull("linked_movie_id")) null else o.optInt("linked_movie_id")
                        )
                    )
                }
            }
            AdminRequestsResult.Success(openCount, requests)
        }
    } catch (e: Exception) {
        // Exceptions without a message are reported with a generic network error text.
        AdminRequestsResult.Failure(e.message ?: "Netwerkfout")
    }
}
