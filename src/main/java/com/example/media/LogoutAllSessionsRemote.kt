package com.example.media

import kotlin.io.use
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Asks the server to end every session of the current account; the locally stored session is
 * neither cleared nor changed here.
 */
suspend fun logoutAllSessionsRemote(): Result<Unit> {
    val sessionId = AuthRepository.prefs.getString("session_id", null)?.trim().orEmpty()
    // Whitespace is trimmed first, so a blank stored id fails without any request.
    if (sessionId.isEmpty()) {
        return Result.failure(IllegalStateException("Geen actieve sessie"))
    }
    val url =
        (AuthRepository.baseUrl + "/backend/logout_all_sessions.php").toHttpUrlOrNull()
            ?: return Result.failure(IllegalStateException("Ongeldige server-URL"))
    val body = JSONObject()
        .put("session_id", sessionId)
        .toString()
        .toRequestBody(AuthRepository.JSON)

    val request = Request.Builder()
        .url(url)
        .post(body)
        .header("Content-Type", "application/json")
        .build()

    return try {
        AuthRepository.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                return Result.failure(Exception("Onverwacht antwoord van server"))
            }
            // Both a 2xx status and "success": true are required; a 2xx reply without the flag
            // still fails with the server message or the fallback text.
            if (response.isSuccessful && json.optBoolean("success", false)) {
                Result.success(Unit)
            } else {
                Result.failure(Exception(json.optString("message", "Uitloggen op alle apparaten mislukt")))
            }
        }
    } catch (e: Exception) {
        // Network errors are returned as the failure, never thrown.
        Result.failure(e)
    }
}
