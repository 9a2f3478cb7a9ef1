/*
 * Sends a JSON object as a POST body with the session id added and turns the reply into a Result,
 * which fails on a blank session, a bad URL, a non-JSON reply, a reply whose success flag is not
 * true, or any thrown error; otherwise the caller's parser maps the reply JSON.
 */
package com.example.media

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Shared helper for JSON POST requests carrying `session_id`.
 */
internal object BackendJson {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    fun <T> post(
        urlString: String,
        sessionId: String,
        body: JSONObject,
        defaultError: String,
        parser: (JSONObject) -> T,
    ): Result<T> {
        if (sessionId.isBlank()) {
            return Result.failure(IllegalStateException("Geen sessie"))
        }
        val url = urlString.toHttpUrlOrNull()
            ?: return Result.failure(IllegalStateException("Ongeldige URL"))
        // This changes the caller's JSONObject, so the key stays on it after the call and replaces
        // any session_id already present.
        body.put("session_id", sessionId)
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
        return try {
            AppHttp.get().newCall(request).execute().use { response ->
                val text = response.body?.string()
                val json = try {
                    // A null body becomes an empty string, which fails to parse, so it gives the
                    // same failure as malformed text.
                    JSONObject(text ?: "")
                } catch (_: Exception) {
                    return Result.failure(Exception("Onverwacht antwoord"))
                }
                if (!json.optBoolean("success", false)) {
                    return Result.failure(Exception(json.optString("message", defaultError)))
                }
                Result.success(parser(json))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
