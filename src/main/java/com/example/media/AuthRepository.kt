package com.example.media

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

object AuthRepository {
    private const val PREFS_AUTH = "auth"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_REMEMBER_CREDENTIALS = "remember_credentials"
    private const val KEY_REMEMBER_USERNAME = "remember_username"
    private const val KEY_REMEMBER_PASSWORD = "remember_password"
    private const val KEY_KEEP_SIGNED_IN = "keep_signed_in"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_SESSION_EXPIRES_AT = "session_expires_at"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    private val client get() = AppHttp.get()
    private val baseUrl get() = "https://mediaserver.example".trimEnd('/')

    private lateinit var appContext: Context
    private val prefs get() = appContext.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE)

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    suspend fun validateSessionRemote(): SessionValidationResult = withContext(Dispatchers.IO) {
        validateSessionRemoteBlock()
    }

    /** True als er een opgeslagen sessie is die de server niet als ongeldig afwijst (netwerkfout telt als geldig). */
    suspend fun hasValidSession(): Boolean {
        val sessionId = prefs.getString(KEY_SESSION_ID, null)
        if (sessionId.isNullOrBlank()) return false
        return when (validateSessionRemote()) {
            SessionValidationResult.Valid, SessionValidationResult.NetworkError -> true
            SessionValidationResult.Invalid -> false
        }
    }

    suspend fun login(username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) { loginBlock(username, password) }

    suspend fun changePassword(currentPassword: String, newPassword: String): ChangePasswordResult =
        withContext(Dispatchers.IO) {
            val sessionId = sessionId()?.trim().orEmpty()
            if (sessionId.isEmpty()) {
                return@withContext ChangePasswordResult.Failure("Geen actieve sessie")
            }
            val url = "$baseUrl/backend/change_password.php".toHttpUrlOrNull()
                ?: return@withContext ChangePasswordResult.Failure("Ongeldige server-URL")
            val json = JSONObject()
                .put("session_id", sessionId)
                .put("current_password", currentPassword)
                .put("new_password", newPassword)
            val request = Request.Builder()
                .url(url)
                .post(json.toString().toRequestBody(JSON))
                .header("Content-Type", "application/json")
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    val obj = try {
                        JSONObject(body.orEmpty())
                    } catch (_: Exception) {
                        return@use ChangePasswordResult.Failure("Onverwacht antwoord van server")
                    }
                    if (obj.optBoolean("success", false)) {
                        ChangePasswordResult.Success
                    } else {
                        ChangePasswordResult.Failure(
                            obj.optString("message", "Wachtwoord wijzigen mislukt")
                        )
                    }
                }
            } catch (e: Exception) {
                ChangePasswordResult.Failure(e.message ?: "Netwerkfout")
            }
        }

    suspend fun createUser(username: String, email: String, password: String): CreateUserResult =
        withContext(Dispatchers.IO) { createUserBlock(username, email, password) }

    suspend fun fetchAccountInfo(): Result<AccountInfo> = withContext(Dispatchers.IO) {
        fetchAccountInfoBlock()
    }

    suspend fun listAdminUsers(query: String): AdminUsersResult =
        withContext(Dispatchers.IO) { listAdminUsersBlock(query) }

    suspend fun updateAdminUser(
        userId: Int,
        username: String,
        email: String,
        password: String?,
        isAdmin: Boolean,
    ): CreateUserResult = withContext(Dispatchers.IO) {
        updateAdminUserBlock(userId, username, email, isAdmin, password)
    }

    suspend fun deleteAdminUser(userId: Int): CreateUserResult =
        withContext(Dispatchers.IO) { deleteAdminUserBlock(userId) }

    suspend fun getOpenMovieRequestCount(): Result<Int> =
        withContext(Dispatchers.IO) { getOpenMovieRequestCountBlock() }

    suspend fun listMovieRequestsAdmin(filter: String = "open"): AdminRequestsResult =
        withContext(Dispatchers.IO) { listMovieRequestsAdminBlock(filter) }

    suspend fun updateMovieRequestAdmin(requestId: Int, status: String): CreateUserResult =
        withContext(Dispatchers.IO) { updateMovieRequestAdminBlock(requestId, status) }

    suspend fun deleteMovieRequestAdmin(requestId: Int): CreateUserResult =
        withContext(Dispatchers.IO) { deleteMovieRequestAdminBlock(requestId) }

    suspend fun logoutAllSessionsRemote(): Result<Unit> = withContext(Dispatchers.IO) {
        logoutAllSessionsRemoteBlock()
    }

    /** Werk het opgeslagen wachtwoord bij als "onthouden" aan staat. */
    fun updateStoredPasswordIfRemembered(newPassword: String) {
        if (!isRememberCredentialsEnabled()) return
        prefs.edit().putString(KEY_REMEMBER_PASSWORD, newPassword).apply()
    }

    suspend fun logoutRemote() {
        withContext(Dispatchers.IO) { logoutRemoteBlock() }
    }

    fun logoutLocal() {
        prefs.edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_LOGGED_IN)
            .remove(KEY_USERNAME)
            .remove(KEY_IS_ADMIN)
            .putBoolean(KEY_KEEP_SIGNED_IN, false)
            .remove(KEY_SESSION_EXPIRES_AT)
            .apply()
    }

    /** Wis de lokale sessie alleen als de speler niet actief is. */
    internal fun invalidateLocalSessionIfAllowed() {
        if (!MusicPlayerController.isPlaybackOngoing() && !MusicPlayerController.isActive()) {
            logoutLocal()
        }
    }

    fun sessionId(): String? = prefs.getString(KEY_SESSION_ID, null)

    fun storedUsername(): String? = prefs.getString(KEY_USERNAME, null)

    /** Er is lokaal een sessie-ID opgeslagen. */
    fun hasLocalSession(): Boolean = prefs.getString(KEY_SESSION_ID, null) != null

    fun isCurrentUserAdmin(): Boolean = prefs.getBoolean(KEY_IS_ADMIN, false)

    /** Opgeslagen login-gegevens als "gebruiker onthouden" aan staat (wachtwoord als string-veld). */
    fun getRememberedCredentials(): Pair<String?, String?> {
        if (!prefs.getBoolean(KEY_REMEMBER_CREDENTIALS, false)) return "" to ""
        return prefs.getString(KEY_REMEMBER_USERNAME, null) to
            prefs.getString(KEY_REMEMBER_PASSWORD, null)
    }

    fun isRememberCredentialsEnabled(): Boolean =
        prefs.getBoolean(KEY_REMEMBER_CREDENTIALS, false)

    fun applyLoginPreferences(
        username: String,
        password: String,
        rememberCredentials: Boolean,
    ) {
        val editor = prefs.edit()
        if (rememberCredentials) {
            editor.putBoolean(KEY_REMEMBER_CREDENTIALS, true)
            editor.putString(KEY_REMEMBER_USERNAME, username)
            editor.putString(KEY_REMEMBER_PASSWORD, password)
        } else {
            editor.putBoolean(KEY_REMEMBER_CREDENTIALS, false)
            editor.remove(KEY_REMEMBER_USERNAME)
            editor.remove(KEY_REMEMBER_PASSWORD)
        }
        editor.apply()
    }
}
