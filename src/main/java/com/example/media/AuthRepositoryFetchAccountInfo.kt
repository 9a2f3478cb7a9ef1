package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Ophalen account + laatste sessie. Faalt bij een HTTP-fout of als de server geen succes meldt. */
internal suspend fun AuthRepository.fetchAccountInfo(): Result<AccountInfo> = withContext(Dispatchers.IO) {
    val sid = prefs.getString("session_id", null)?.trim().orEmpty()
    // A missing session is returned as a failed Result rather than thrown.
    if (sid.isEmpty()) {
        return@withContext Result.failure(IllegalStateException("Geen actieve sessie"))
    }
    val url = "$baseUrl/backend/get_account_data.php".toHttpUrlOrNull()
        ?: return@withContext Result.failure(IllegalStateException("Ongeldige server-URL"))
    val jsonBody = JSONObject().put("session_id", sid).toString()
    val request = Request.Builder()
        .url(url)
        .post(jsonBody.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()
    try {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // The body is parsed before the status check, so an error status with a non-JSON body
            // is reported as an unexpected response.
            val root = try {
                JSONObject(body.orEmpty())
            } catch (_: Exception) {
                return@use Result.failure(Exception("Onverwacht antwoord van server"))
            }
            // Both an HTTP error status and a success flag that is false or missing lead to
            // failure, with the server message if there is one.
            if (!response.isSuccessful || !root.optBoolean("success", false)) {
                return@use Result.failure(Exception(
                    root.optString("message", "Accountgegevens ophalen mislukt"),
                ))
            }
            val user = root.optJSONObject("user")
            // Both objects are optional; missing fields give null values instead of errors.
            val session = root.optJSONObject("latest_session")
            // The IP comes from the latest session and falls back to the user's registration IP;
            // admin is true only when the flag is explicitly true.
            Result.success(
                AccountInfo(
                    lastLoginDisplay = user?.optString("lastlogin", null),
                    deviceInfo = session?.optString("device_info", null),
                    ipAddress = session?.optString("ip_address", null)
                        ?: user?.optString("regip", null),
                    isAdmin = user?.optBoolean("admin", false) == true,
                ),
            )
        }
    } catch (e: Exception) {
        // Exceptions are wrapped in the Result, so callers never see them thrown.
        Result.failure(e)
    }
}
