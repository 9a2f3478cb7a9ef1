package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Verifies the stored `session_id` against the backend.
 */
suspend fun AuthRepository.validateSessionRemote(): SessionValidationResult =
    withContext(Dispatchers.IO) {
        val sid =
            prefs.getString("session_id", null)
                ?: return@withContext SessionValidationResult.Invalid

        val url = "$baseUrl/backend/validate_session.php".toHttpUrlOrNull()
            ?: return@withContext SessionValidationResult.NetworkError

        val bodyJson = JSONObject().put("session_id", sid).toString()
        val request =
            Request.Builder()
                .url(url)
                .post(bodyJson.toRequestBody(JSON))
                .header("Content-Type", "application/json")
                .build()

        try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val code = response.code
                when {
                    // Only 401 and 403 mean the server rejected the session; those clear it
                    // locally and return Invalid.
                    code == 401 || code == 403 -> {
                        invalidateLocalSessionIfAllowed()
                        return@withContext SessionValidationResult.Invalid
                    }
                    // Other non-2xx codes, such as 500, leave the stored session alone and return
                    // NetworkError.
                    code !in 200..299 -> return@withContext SessionValidationResult.NetworkError
                    else -> {
                        val json =
                            try {
                                JSONObject(text)
                            } catch (_: Exception) {
                                // On a 2xx reply, an unparseable body, a false "success" or a
                                // missing "user" object each counts as a rejected session.
                                invalidateLocalSessionIfAllowed()
                                return@withContext SessionValidationResult.Invalid
                            }
                        if (!json.optBoolean("success", false)) {
                            invalidateLocalSessionIfAllowed()
                            return@withContext SessionValidationResult.Invalid
                        }
                        val user = json.optJSONObject("user")
                        if (user == null) {
                            invalidateLocalSessionIfAllowed()
                            return@withContext SessionValidationResult.Invalid
                        }
                        val name = user.optString("username", "")
                        val isAdmin = user.optBoolean("admin", false)
                        // A blank username leaves the cached username and is_admin flag unchanged,
                        // but the session still returns Valid.
                        if (name.isNotBlank()) {
                            prefs.edit()
                                .putString("username", name)
                                .putBoolean("is_admin", isAdmin)
                                .apply()
                        }
                        return@withContext SessionValidationResult.Valid
                    }
                }
            }
        } catch (_: Exception) {
            // Any I/O exception, including a timeout, returns NetworkError and keeps the local
            // session.
            SessionValidationResult.NetworkError
        }
    }
