package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Verwijdert een gebruiker via `backend/delete_user_admin.php`.
 */
internal suspend fun AuthRepository.deleteAdminUser(userId: Int): CreateUserResult = withContext(Dispatchers.IO) {
    // The trimmed session id must be non-empty before any network call is made.
    val sid = prefs.getString("session_id", null)?.trim().orEmpty()
    if (sid.isEmpty()) return@withContext CreateUserResult.Failure("Geen actieve sessie")

    val url = "$baseUrl/backend/delete_user_admin.php".toHttpUrlOrNull()
        ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

    // The user id is sent as a JSON number, for example {"session_id":"…","user_id":42}.
    val jsonBody = JSONObject()
        .put("session_id", sid)
        .put("user_id", userId)
        .toString()

    val request = Request.Builder()
        .url(url)
        .post(jsonBody.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()

    try {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // An empty body turns into "" and fails parsing, so it is reported as an unexpected
            // response.
            val root = try {
                JSONObject(body.orEmpty())
            } catch (_: Exception) {
                return@use CreateUserResult.Failure("Onverwacht antwoord van server")
            }
            // A missing success field counts as false, and the server's message is shown when it
            // is present.
            if (!root.optBoolean("success", false)) {
                return@use CreateUserResult.Failure(
                    root.optString("message", "Verwijderen mislukt"),
                )
            }
            CreateUserResult.Success
        }
    } catch (e: Exception) {
        // Any exception thrown by the call or while reading the body is returned as a Failure.
        CreateUserResult.Failure(e.message ?: "Netwerkfout")
    }
}
