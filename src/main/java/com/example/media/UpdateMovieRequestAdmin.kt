package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Returns Success only when the backend replies with JSON whose "success" is true; every other
 * outcome becomes a Failure carrying a message.
 */
suspend fun AuthRepository.updateMovieRequestAdmin(requestId: Int, status: String): CreateUserResult =
    withContext(Dispatchers.IO) {
        // A stored id made only of whitespace trims to empty and is treated as no session, so no
        // request is sent.
        val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            return@withContext CreateUserResult.Failure("Geen actieve sessie")
        }
        val url = "$baseUrl/backend/update_movie_request_admin.php".toHttpUrlOrNull()
            ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

        val bodyJson =
            JSONObject()
                .put("session_id", sessionId)
                .put("request_id", requestId)
                .put("status", status)
                .toString()

        val request =
            Request.Builder()
                .url(url)
                .post(bodyJson.toRequestBody(JSON))
                .header("Content-Type", "application/json")
                .build()

        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string()
                val json =
                    try {
                        // A missing or non-JSON body, such as an HTML error page, is reported as
                        // an unexpected reply and not as a network error.
                        JSONObject(text ?: "")
                    } catch (_: Exception) {
                        return@withContext CreateUserResult.Failure("Onverwacht antwoord van server")
                    }
                // The HTTP status code is never checked; only the "success" flag decides the
                // result.
                if (!json.optBoolean("success", false)) {
                    return@withContext CreateUserResult.Failure(
                        json.optString("message", "Status bijwerken mislukt"),
                    )
                }
                CreateUserResult.Success
            }
        } catch (e: Exception) {
            // Catches I/O errors from execute() and from reading the body.
            CreateUserResult.Failure(e.message ?: "Netwerkfout")
        }
    }
