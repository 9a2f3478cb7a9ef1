package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Maakt een gebruiker aan via `backend/register.php`.
 */
internal suspend fun AuthRepository.createUser(
    username: String,
    email: String,
    password: String,
): CreateUserResult = withContext(Dispatchers.IO) {
    // A missing or blank stored session id counts as logged out, so no request is sent.
    val sid = prefs.getString("session_id", null)?.trim().orEmpty()
    if (sid.isEmpty()) return@withContext CreateUserResult.Failure("Geen actieve sessie")

    // A malformed base URL becomes a Failure here instead of an exception from the builder.
    val url = "$baseUrl/backend/register.php".toHttpUrlOrNull()
        ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

    val jsonBody = JSONObject()
        .put("session_id", sid)
        .put("username", username)
        .put("email", email)
        .put("password", password)
        .toString()

    val request = Request.Builder()
        .url(url)
        .post(jsonBody.toRequestBody(JSON))
        .header("Content-Type", "application/json")
        .build()

    try {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // An empty or non-JSON body, such as an HTML error page, parses as "" and ends up
            // here.
            val root = try {
                JSONObject(body.orEmpty())
            } catch (_: Exception) {
                return@use CreateUserResult.Failure("Onverwacht antwoord van server")
            }
            // Only the success flag decides the result; the HTTP status code is not checked.
            if (!root.optBoolean("success", false)) {
                return@use CreateUserResult.Failure(
                    root.optString("message", "Gebruiker aanmaken mislukt"),
                )
            }
            CreateUserResult.Success
        }
    } catch (e: Exception) {
        // Network and I/O errors become a Failure, with a fixed text when the exception has no
        // message.
        CreateUserResult.Failure(e.message ?: "Netwerkfout")
    }
}
