package com.example.media

import kotlin.io.use
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends the credentials and, only on success with a non-blank session id, stores the session,
 * username and admin flag in prefs; every other outcome is a Failure and leaves prefs untouched.
 */
suspend fun loginRequest(username: String, password: String): LoginResult {
    val url =
        (AuthRepository.baseUrl + "/backend/login_session.php").toHttpUrlOrNull() ?: return LoginResult.Failure("Ongeldige server-URL")

    // The username is trimmed before sending, and that same trimmed value is the fallback when the
    // reply carries no username; the password is sent exactly as typed.
    val body = JSONObject()
        .put("username", username.trim())
        .put("password", password)
        .put("device_info", "Northfield Android app")
        .put("app_version_code", 3)
        .toString()

    val request = Request.Builder()
        .url(url)
        .post(body.toRequestBody(AuthRepository.JSON))
        .header("Content-Type", "application/json")
        .build()

    return try {
        AuthRepository.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            // A body that is not a JSON object, including an empty body, ends here without reading
            // the status code.
            val json = try {
                JSONObject(text)
            } catch (e: Exception) {
                return LoginResult.Failure("Onverwacht antwoord van server")
            }
            // A reply without a "success" key counts as a failure, whatever the HTTP status.
            if (!json.optBoolean("success", false)) {
                val message = json.optString("message", "Inloggen mislukt")
                // Update vereist: de melding van de server wordt ongewijzigd getoond.
                if (response.code == 403 && json.optBoolean("app_update_required", false)) {
                    return LoginResult.Failure(message)
                }
                return LoginResult.Failure(message)
            }
            val sessionId = json.optString("session_id", "")
            // A successful reply with a missing or blank session id is still rejected, so
            // "logged_in" is never set without a session to send later.
            if (sessionId.isBlank()) {
                return LoginResult.Failure("Geen sessie ontvangen")
            }
            val user = json.optJSONObject("user")
            val uname = user?.optString("username", username.trim()) ?: username.trim()
            val admin = user?.optBoolean("admin", false) ?: false
            AuthRepository.prefs.edit()
                .putString("session_id", sessionId)
                .putBoolean("logged_in", true)
                .putString("username", uname)
                .putBoolean("is_admin", admin)
                .apply()
            LoginResult.Success(uname)
        }
    } catch (e: Exception) {
        // Network and I/O errors become a Failure carrying the exception message.
        LoginResult.Failure(e.message ?: "Netwerkfout")
    }
}
