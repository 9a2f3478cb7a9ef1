package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Geeft het aantal open verzoekjes terug. Roept get_movie_requests_admin.php
 * aan met count_only=true.
 */
suspend fun AuthRepository.getOpenMovieRequestCount(): Result<Int> = withContext(Dispatchers.IO) {
    // A missing or whitespace-only session id counts as no session, so no request is sent without
    // one.
    val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
    if (sessionId.isEmpty()) return@withContext Result.failure(IllegalStateException("Geen actieve sessie"))
    val url = "$baseUrl/backend/get_movie_requests_admin.php".toHttpUrlOrNull()
        ?: return@withContext Result.failure(IllegalStateException("Ongeldige server-URL"))
    val bodyJson = JSONObject().put("session_id", sessionId).put("count_only", true).toString()
    val request = Request.Builder()
        .url(url)
        .post(bodyJson.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()
    try {
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string() ?: ""
            // A body that is not a JSON object (empty, HTML error page) becomes a failure instead
            // of an exception escaping.
            val json = try { JSONObject(responseText) } catch (_: Exception) {
                return@withContext Result.failure(Exception("Onverwacht antwoord van server"))
            }
            // A missing "success" field is treated as failure, so only an explicit true yields a
            // count.
            if (!json.optBoolean("success", false)) {
                return@withContext Result.failure(Exception(json.optString("message", "Verzoekjes laden mislukt")))
            }
            // A successful reply without "open_count" reports zero open requests.
            Result.success(json.optInt("open_count", 0))
        }
    } catch (e: Exception) {
        // Network and I/O errors are returned as a failure, never thrown to the caller.
        Result.failure(e)
    }
}
