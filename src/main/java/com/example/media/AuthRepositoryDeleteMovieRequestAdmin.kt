package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Verwijdert een filmverzoek via `backend/delete_movie_request_admin.php`.
 */
internal suspend fun AuthRepository.deleteMovieRequestAdmin(requestId: Int): CreateUserResult = withContext(Dispatchers.IO) {
    // Blank or missing session ids return early, so the server never sees an empty session_id.
    val sid = prefs.getString("session_id", null)?.trim().orEmpty()
    if (sid.isEmpty()) return@withContext CreateUserResult.Failure("Geen actieve sessie")

    val url = "$baseUrl/backend/delete_movie_request_admin.php".toHttpUrlOrNull()
        ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

    // The request id is sent as a JSON number next to the session id.
    val jsonBody = JSONObject()
        .put("session_id", sid)
        .put("request_id", requestId)
        .toString()

    val request = Request.Builder()
        .url(url)
        .post(jsonBody.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()

    try {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // A body that is not a JSON object, including an empty one, is reported as an
            // unexpected server response.
            val root = try {
                JSONObject(body.orEmpty())
            } catch (_: Exception) {
                return@use CreateUserResult.Failure("Onverwacht antwoord van server")
            }
            // The HTTP status is ignored here; a false or missing success flag is a Failure with
            // the server's message.
            if (!root.optBoolean("success", false)) {
                return@use CreateUserResult.Failure(
                    root.optString("message", "Verzoek verwijderen mislukt"),
                )
            }
            CreateUserResult.Success
        }
    } catch (e: Exception) {
        // The use block has already closed the response by the time an exception reaches this
        // point.
        CreateUserResult.Failure(e.message ?: "Netwerkfout")
    }
}
