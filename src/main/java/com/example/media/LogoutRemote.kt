package com.example.media

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Best-effort logout: with no stored session or an unusable URL it returns silently, and the
 * response and network errors are ignored.
 */
suspend fun logoutRemote() {
    val sessionId = AuthRepository.prefs.getString("session_id", null) ?: return
    val url = (AuthRepository.baseUrl + "/backend/logout_session.php").toHttpUrlOrNull() ?: return
    val body = JSONObject()
        .put("session_id", sessionId)
        .toString()
        .toRequestBody(AuthRepository.JSON)

    val request = Request.Builder()
        .url(url)
        .post(body)
        .header("Content-Type", "application/json")
        .build()

    try {
        // The response is closed at once because its body is never read.
        AuthRepository.client.newCall(request).execute().close()
    } catch (_: Exception) {
        /* ignore */
    }
}
