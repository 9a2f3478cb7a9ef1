package com.example.media

import kotlin.io.use
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Edits another user as admin, authorised by the stored session; returns a Failure without a
 * request when no session is stored.
 */
suspend fun updateAdminUser(
    userId: Int,
    username: String,
    email: String,
    isAdmin: Boolean,
    password: String?,
): CreateUserResult {
    val sessionId = AuthRepository.prefs.getString("session_id", null)?.trim().orEmpty()
    if (sessionId.isEmpty()) {
        return CreateUserResult.Failure("Geen actieve sessie")
    }
    val url =
        (AuthRepository.baseUrl + "/backend/update_user_admin.php").toHttpUrlOrNull()
            ?: return CreateUserResult.Failure("Ongeldige server-URL")

    val body =
        JSONObject()
            .put("session_id", sessionId)
            .put("user_id", userId)
            .put("username", username)
            .put("email", email)
            .put("admin", isAdmin)
            .apply {
                // A null or blank password leaves the key out of the body, so that edit leaves the
                // password unchanged instead of setting an empty one.
                if (!password.isNullOrBlank()) {
                    put("password", password)
                }
            }.toString()
            .toRequestBody(AuthRepository.JSON)

    val request =
        Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()

    return try {
        AuthRepository.client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val json =
                try {
                    JSONObject(text)
                } catch (e: Exception) {
                    return CreateUserResult.Failure("Onverwacht antwoord van server")
                }
            // Only the "success" flag decides the outcome; the HTTP status is not checked, and a
            // missing message falls back to a generic text.
            if (!json.optBoolean("success", false)) {
                return CreateUserResult.Failure(json.optString("message", "Bewerken mislukt"))
            }
            CreateUserResult.Success
        }
    } catch (e: Exception) {
        // Network and I/O errors become a Failure, using "Netwerkfout" when the exception has no
        // message.
        CreateUserResult.Failure(e.message ?: "Netwerkfout")
    }
}
