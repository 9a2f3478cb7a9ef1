package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Haalt de gebruikerslijst op, gefilterd op [query]. Roept
 * list_users_admin.php aan.
 */
suspend fun AuthRepository.listAdminUsers(query: String): AdminUsersResult = withContext(Dispatchers.IO) {
    // The session id is trimmed before the check, so a blank stored value is rejected here, before
    // any network call.
    val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
    if (sessionId.isEmpty()) {
        return@withContext AdminUsersResult.Failure("Geen actieve sessie")
    }

    val url = "$baseUrl/backend/list_users_admin.php".toHttpUrlOrNull()
        ?: return@withContext AdminUsersResult.Failure("Ongeldige server-URL")

    val bodyJson = JSONObject()
        .put("session_id", sessionId)
        .put("query", query)
        .put("limit", 200)
        .toString()

    val request = Request.Builder()
        .url(url)
        .post(bodyJson.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()

    try {
        client.newCall(request).execute().use { response ->
            val responseText = response.body?.string() ?: ""
            // Non-JSON bodies, including an empty one when the response has no body, map to a
            // fixed message rather than a parse exception.
            val json = try {
                JSONObject(responseText)
            } catch (_: Exception) {
                return@withContext AdminUsersResult.Failure("Onverwacht antwoord van server")
            }

            // Only an explicit "success": true continues; the server's "message" is passed through
            // when present.
            if (!json.optBoolean("success", false)) {
                return@withContext AdminUsersResult.Failure(
                    json.optString("message", "Gebruikers laden mislukt")
                )
            }

            // A missing "users" array yields an empty success list, not a failure.
            val usersJson = json.optJSONArray("users")
            val users = mutableListOf<AdminUser>()
            if (usersJson != null) {
                for (i in 0 until usersJson.length()) {
                    // Array entries that are not objects are skipped, so the list may be shorter
                    // than the array.
                    val u = usersJson.optJSONObject(i) ?: continue
                    users.add(
                        AdminUser(
                            id = u.optInt("id"),
                            username = u.optString("username"),
                            email = u.optString("email"),
                            admin = u.optBoolean("admin", false),
                            hasVpn = u.optBoolean("has_vpn", false),
                            lastLogin = u.optString("last_login", null)
                        )
                    )
                }
            }
            AdminUsersResult.Success(users)
        }
    } catch (e: Exception) {
        // Exceptions without a message fall back to a generic network error text.
        AdminUsersResult.Failure(e.message ?: "Netwerkfout")
    }
}
