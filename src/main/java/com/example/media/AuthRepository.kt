/*
 * Keeps the app's login session and the backend calls that depend on it, with SharedPreferences as
 * the only local state. Every call that talks to the server POSTs a JSON body to a path under
 * BuildConfig.BASE_URL on Dispatchers.IO, and most of them first read the stored session id and
 * send it along. Results come back as sealed result types or Kotlin Result rather than thrown
 * exceptions, with network and parse errors turned into failure messages. Login writes the session
 * id, username and admin flag, session validation may refresh or clear them, and logoutLocal wipes
 * them. A remembered password is stored only in encrypted form, using an AES-GCM key that lives in
 * the Android keystore.
 */
package com.example.media

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject

/**
 * A process-wide singleton whose only mutable state is appContext, so init must run before any
 * method that touches prefs.
 */
object AuthRepository {
    /**
     * Name of the private SharedPreferences file that holds both the session keys and the
     * remember-me keys below.
     */
    private const val PREFS_AUTH = "auth"
    private const val KEY_SESSION_ID = "session_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_IS_ADMIN = "is_admin"
    private const val KEY_REMEMBER_CREDENTIALS = "remember_credentials"
    private const val KEY_REMEMBER_USERNAME = "remember_username"
    private const val KEY_REMEMBER_PASSWORD = "remember_password"
    /**
     * Within this object, keep_signed_in is only ever written, and only as false, by logoutLocal.
     */
    private const val KEY_KEEP_SIGNED_IN = "keep_signed_in"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_SESSION_EXPIRES_AT = "session_expires_at"
    private const val ANDROID_KEY_STORE = "AndroidKeyStore"
    /**
     * Keystore alias of the AES key; passwordKey creates the key the first time the alias is
     * missing.
     */
    private const val PASSWORD_KEY_ALIAS = "remember_password_key"
    private const val PASSWORD_CIPHER = "AES/GCM/NoPadding"
    /**
     * Length of the GCM IV that encryptPassword puts in front of the ciphertext; decryptPassword
     * splits the stored bytes at this offset.
     */
    private const val GCM_IV_BYTES = 12

    /**
     * Media type of every request body; each request also sets a Content-Type header of its own.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * A getter, so AppHttp.get() is asked for the client again on each use rather than once per
     * object.
     */
    private val client get() = AppHttp.get()
    /**
     * Trailing slashes are removed so that appending "/backend/..." gives exactly one slash,
     * whether or not BASE_URL ends in '/'.
     */
    private val baseUrl get() = BuildConfig.BASE_URL.trimEnd('/')

    /**
     * Set by init; reading prefs before that throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context
    /**
     * Looked up again on each access; the MODE_PRIVATE file is shared by all members of this
     * object.
     */
    private val prefs get() = appContext.getSharedPreferences(PREFS_AUTH, Context.MODE_PRIVATE)

    /**
     * Only the application context is kept, so the singleton does not hold on to an Activity.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The public entry point; the private block runs the request and maps the HTTP outcome to
     * Valid, Invalid or NetworkError.
     */
    suspend fun validateSessionRemote(): SessionValidationResult = withContext(Dispatchers.IO) {
        validateSessionRemoteBlock()
    }

    /** True als er een opgeslagen sessie is die de server niet als ongeldig afwijst (netwerkfout telt als geldig). */
    suspend fun hasValidSession(): Boolean {
        // A blank id counts as no session here, while validateSessionRemoteBlock only turns away a
        // missing id.
        val sessionId = prefs.getString(KEY_SESSION_ID, null)
        if (sessionId.isNullOrBlank()) return false
        // The when has no else branch, so adding a value to SessionValidationResult will force
        // this mapping to be updated.
        return when (validateSessionRemote()) {
            SessionValidationResult.Valid, SessionValidationResult.NetworkError -> true
            SessionValidationResult.Invalid -> false
        }
    }

    /**
     * Verifies the stored `session_id` against the backend.
     */
    private suspend fun validateSessionRemoteBlock(): SessionValidationResult =
        withContext(Dispatchers.IO) {
            // Reads the same key as KEY_SESSION_ID. A missing id is reported as Invalid without
            // any network call.
            val sid =
                prefs.getString("session_id", null)
                    ?: return@withContext SessionValidationResult.Invalid

            // A malformed base URL counts as NetworkError, not Invalid, so hasValidSession still
            // returns true in that case.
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
                // use closes the response even on the early returns out of withContext below,
                // because use is inline.
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    val code = response.code
                    when {
                        // Only 401 and 403 count as rejection by the server. Those codes may clear
                        // the local session, unless the music player is still busy.
                        code == 401 || code == 403 -> {
                            invalidateLocalSessionIfAllowed()
                            return@withContext SessionValidationResult.Invalid
                        }
                        // Any other non-2xx code, such as 500, leaves the session untouched and is
                        // reported as a network problem.
                        code !in 200..299 -> return@withContext SessionValidationResult.NetworkError
                        else -> {
                            // A 2xx body that is not JSON is treated like a rejection, so the
                            // local session may be cleared.
                            val json =
                                try {
                                    JSONObject(text)
                                } catch (_: Exception) {
                                    invalidateLocalSessionIfAllowed()
                                    return@withContext SessionValidationResult.Invalid
                                }
                            // The session is treated as invalid when success is missing or false,
                            // or when the user object is missing.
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
                            // The stored username and admin flag are refreshed only when the
                            // server sends a non-blank name; otherwise the old values stay and the
                            // result is still Valid.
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
                // Exceptions from the call, such as timeouts or DNS failures, end up here and keep
                // the local session as it is.
                SessionValidationResult.NetworkError
            }
        }

    /**
     * Runs loginBlock on the IO dispatcher; loginBlock itself does not switch threads.
     */
    suspend fun login(username: String, password: String): LoginResult =
        withContext(Dispatchers.IO) { loginBlock(username, password) }

    /**
     * Returns on its first failing step: bad URL, body that is not JSON, success false, or no
     * session id. Only a full success writes to prefs.
     */
    private suspend fun loginBlock(username: String, password: String): LoginResult {
        val url =
            (baseUrl + "/backend/login_session.php").toHttpUrlOrNull() ?: return LoginResult.Failure("Ongeldige server-URL")

        // The username is trimmed before it is sent, while the password is sent exactly as typed.
        val body = JSONObject()
            .put("username", username.trim())
            .put("password", password)
            .put("device_info", "Northfield Android app")
            .put("app_version_code", 3)
            .toString()

        val request = Request.Builder()
            .url(url)
            .post(body.toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()

        // The HTTP status code is not checked on its own; the outcome depends on the success flag
        // in the JSON body.
        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                // The return statements inside use leave loginBlock itself, and use still closes
                // the response on the way out.
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    return LoginResult.Failure("Onverwacht antwoord van server")
                }
                // Whatever the status code, a failed login gives the server's message, or
                // "Inloggen mislukt" when the server sends none.
                if (!json.optBoolean("success", false)) {
                    val message = json.optString("message", "Inloggen mislukt")
                    // Update vereist: de melding van de server wordt ongewijzigd getoond.
                    if (response.code == 403 && json.optBoolean("app_update_required", false)) {
                        return LoginResult.Failure(message)
                    }
                    return LoginResult.Failure(message)
                }
                // optString yields "" when session_id is missing, so a success without a session
                // id still counts as a failure.
                val sessionId = json.optString("session_id", "")
                if (sessionId.isBlank()) {
                    return LoginResult.Failure("Geen sessie ontvangen")
                }
                val user = json.optJSONObject("user")
                // The server's username is preferred; when there is no user object the trimmed
                // input is used, so " bob " is stored as "bob".
                val uname = user?.optString("username", username.trim()) ?: username.trim()
                val admin = user?.optBoolean("admin", false) ?: false
                // apply writes asynchronously, but the in-memory prefs already hold the new values
                // when Success is returned.
                prefs.edit()
                    .putString("session_id", sessionId)
                    .putBoolean("logged_in", true)
                    .putString("username", uname)
                    .putBoolean("is_admin", admin)
                    .apply()
                LoginResult.Success(uname)
            }
        } catch (e: Exception) {
            // Exceptions without a message, such as some I/O errors, fall back to the text
            // "Netwerkfout".
            LoginResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Sends the current and the new password together with the trimmed session id. Success is
     * decided only by the success flag in the body.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String): ChangePasswordResult =
        withContext(Dispatchers.IO) {
            // A stored id that is only whitespace counts as no session, so no request is made.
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
                // Neither this method nor changePassword's result touches the remembered password;
                // updateStoredPasswordIfRemembered updates it separately.
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string()
                    val obj = try {
                        JSONObject(body.orEmpty())
                    } catch (_: Exception) {
                        // return@use makes this Failure the value of the use block and so of the
                        // try expression, which is also the withContext result.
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

    /**
     * Creates the account with the caller's session id attached; the new user's fields are sent
     * untrimmed.
     */
    suspend fun createUser(username: String, email: String, password: String): CreateUserResult =
        withContext(Dispatchers.IO) { createUserBlock(username, email, password) }

    /**
     * Maakt een gebruiker aan via `backend/register.php`.
     */
    private suspend fun createUserBlock(
        username: String,
        email: String,
        password: String,
    ): CreateUserResult = withContext(Dispatchers.IO) {
        // The session id is trimmed before the empty check and before it is sent, as in the other
        // admin calls.
        val sid = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sid.isEmpty()) return@withContext CreateUserResult.Failure("Geen actieve sessie")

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
                val root = try {
                    JSONObject(body.orEmpty())
                } catch (_: Exception) {
                    return@use CreateUserResult.Failure("Onverwacht antwoord van server")
                }
                // The HTTP status is ignored; only the body's success flag tells Success from
                // Failure.
                if (!root.optBoolean("success", false)) {
                    return@use CreateUserResult.Failure(
                        root.optString("message", "Gebruiker aanmaken mislukt"),
                    )
                }
                CreateUserResult.Success
            }
        } catch (e: Exception) {
            CreateUserResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Returns Result.failure with an IllegalStateException when there is no session or URL, and
     * with a plain Exception for server-side failures.
     */
    suspend fun fetchAccountInfo(): Result<AccountInfo> = withContext(Dispatchers.IO) {
        fetchAccountInfoBlock()
    }

    /** Ophalen account + laatste sessie. Faalt bij een HTTP-fout of als de server geen succes meldt. */
    private suspend fun fetchAccountInfoBlock(): Result<AccountInfo> = withContext(Dispatchers.IO) {
        val sid = prefs.getString("session_id", null)?.trim().orEmpty()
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
                // The body is parsed before the status is checked, so a non-2xx reply whose body
                // is not JSON reports "Onverwacht antwoord van server".
                val root = try {
                    JSONObject(body.orEmpty())
                } catch (_: Exception) {
                    return@use Result.failure(Exception("Onverwacht antwoord van server"))
                }
                // Unlike most calls here, this one also needs a 2xx status, so an error status
                // with success true in the body still fails.
                if (!response.isSuccessful || !root.optBoolean("success", false)) {
                    return@use Result.failure(Exception(
                        root.optString("message", "Accountgegevens ophalen mislukt"),
                    ))
                }
                val user = root.optJSONObject("user")
                val session = root.optJSONObject("latest_session")
                // The IP comes from latest_session.ip_address when that key exists and otherwise
                // from user.regip. isAdmin is false when user is missing, because null == true is
                // false.
                Result.success(
                    AccountInfo(
                        lastLogin = user?.optString("lastlogin", null),
                        lastDevice = session?.optString("device_info", null),
                        lastIp = session?.optString("ip_address", null)
                            ?: user?.optString("regip", null),
                        isAdmin = user?.optBoolean("admin", false) == true,
                    ),
                )
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The query goes to the server as is, so any filtering happens on the server side.
     */
    suspend fun listAdminUsers(query: String): AdminUsersResult =
        withContext(Dispatchers.IO) { listAdminUsersBlock(query) }

    /**
     * Haalt de gebruikerslijst op, gefilterd op [query]. Roept
     * list_users_admin.php aan.
     */
    private suspend fun listAdminUsersBlock(query: String): AdminUsersResult = withContext(Dispatchers.IO) {
        val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            return@withContext AdminUsersResult.Failure("Geen actieve sessie")
        }

        val url = "$baseUrl/backend/list_users_admin.php".toHttpUrlOrNull()
            ?: return@withContext AdminUsersResult.Failure("Ongeldige server-URL")

        // At most 200 users are asked for per call; there is no paging here.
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
                val json = try {
                    JSONObject(responseText)
                } catch (_: Exception) {
                    // This return@withContext leaves the whole block from inside use, which still
                    // closes the response.
                    return@withContext AdminUsersResult.Failure("Onverwacht antwoord van server")
                }

                if (!json.optBoolean("success", false)) {
                    return@withContext AdminUsersResult.Failure(
                        json.optString("message", "Gebruikers laden mislukt")
                    )
                }

                // A missing users array gives Success with an empty list, not a Failure.
                val usersJson = json.optJSONArray("users")
                val users = mutableListOf<AdminUser>()
                if (usersJson != null) {
                    for (i in 0 until usersJson.length()) {
                        // Entries that are not JSON objects are skipped, so the list can be
                        // shorter than the array. A missing id or username becomes 0 or "".
                        val u = usersJson.optJSONObject(i) ?: continue
                        users.add(
                            AdminUser(
                                id = u.optInt("id"),
                                username = u.optString("username"),
                                email = u.optString("email"),
                                isAdmin = u.optBoolean("admin", false),
                                hasVpn = u.optBoolean("has_vpn", false),
                                lastLogin = u.optString("last_login", null)
                            )
                        )
                    }
                }
                AdminUsersResult.Success(users)
            }
        } catch (e: Exception) {
            AdminUsersResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * The public order is password then isAdmin, and the private block takes them swapped, so
     * calls to the block must keep that order.
     */
    suspend fun updateAdminUser(
        userId: Int,
        username: String,
        email: String,
        password: String?,
        isAdmin: Boolean,
    ): CreateUserResult = withContext(Dispatchers.IO) {
        updateAdminUserBlock(userId, username, email, isAdmin, password)
    }

    private suspend fun updateAdminUserBlock(
        userId: Int,
        username: String,
        email: String,
        isAdmin: Boolean,
        password: String?,
    ): CreateUserResult {
        val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            return CreateUserResult.Failure("Geen actieve sessie")
        }
        val url =
            (baseUrl + "/backend/update_user_admin.php").toHttpUrlOrNull()
                ?: return CreateUserResult.Failure("Ongeldige server-URL")

        // The built JSON is turned into a RequestBody here, so body is the OkHttp body and not a
        // string.
        val body =
            JSONObject()
                .put("session_id", sessionId)
                .put("user_id", userId)
                .put("username", username)
                .put("email", email)
                .put("admin", isAdmin)
                .apply {
                    // A null or blank password leaves the password field out of the request
                    // entirely, rather than sending it empty.
                    if (!password.isNullOrBlank()) {
                        put("password", password)
                    }
                }.toString()
                .toRequestBody(JSON)

        val request =
            Request.Builder()
                .url(url)
                .post(body)
                .header("Content-Type", "application/json")
                .build()

        return try {
            // The return statements inside use leave updateAdminUserBlock; the outer withContext
            // in updateAdminUser supplies the IO thread.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json =
                    try {
                        JSONObject(text)
                    } catch (e: Exception) {
                        return CreateUserResult.Failure("Onverwacht antwoord van server")
                    }
                if (!json.optBoolean("success", false)) {
                    return CreateUserResult.Failure(json.optString("message", "Bewerken mislukt"))
                }
                CreateUserResult.Success
            }
        } catch (e: Exception) {
            CreateUserResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Deletes by numeric user id; the result type is shared with the create and update calls.
     */
    suspend fun deleteAdminUser(userId: Int): CreateUserResult =
        withContext(Dispatchers.IO) { deleteAdminUserBlock(userId) }

    /**
     * Verwijdert een gebruiker via `backend/delete_user_admin.php`.
     */
    private suspend fun deleteAdminUserBlock(userId: Int): CreateUserResult = withContext(Dispatchers.IO) {
        val sid = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sid.isEmpty()) return@withContext CreateUserResult.Failure("Geen actieve sessie")

        val url = "$baseUrl/backend/delete_user_admin.php".toHttpUrlOrNull()
            ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

        val jsonBody = JSONObject()
            .put("session_id", sid)
            .put("user_id", userId)
            .toString()

        val request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()

        try {
            // As with createUser, only the success flag in the body decides the outcome; the
            // status code is not looked at.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                val root = try {
                    JSONObject(body.orEmpty())
                } catch (_: Exception) {
                    return@use CreateUserResult.Failure("Onverwacht antwoord van server")
                }
                if (!root.optBoolean("success", false)) {
                    return@use CreateUserResult.Failure(
                        root.optString("message", "Verwijderen mislukt"),
                    )
                }
                CreateUserResult.Success
            }
        } catch (e: Exception) {
            CreateUserResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Uses the same endpoint as listMovieRequestsAdmin, but asks only for the count.
     */
    suspend fun getOpenMovieRequestCount(): Result<Int> =
        withContext(Dispatchers.IO) { getOpenMovieRequestCountBlock() }

    /**
     * Geeft het aantal open verzoekjes terug. Roept get_movie_requests_admin.php
     * aan met count_only=true.
     */
    private suspend fun getOpenMovieRequestCountBlock(): Result<Int> = withContext(Dispatchers.IO) {
        val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sessionId.isEmpty()) return@withContext Result.failure(IllegalStateException("Geen actieve sessie"))
        val url = "$baseUrl/backend/get_movie_requests_admin.php".toHttpUrlOrNull()
            ?: return@withContext Result.failure(IllegalStateException("Ongeldige server-URL"))
        // count_only tells the endpoint that only open_count is wanted, so no list is parsed here.
        val bodyJson = JSONObject().put("session_id", sessionId).put("count_only", true).toString()
        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                val responseText = response.body?.string() ?: ""
                val json = try { JSONObject(responseText) } catch (_: Exception) {
                    return@withContext Result.failure(Exception("Onverwacht antwoord van server"))
                }
                if (!json.optBoolean("success", false)) {
                    return@withContext Result.failure(Exception(json.optString("message", "Verzoekjes laden mislukt")))
                }
                // A success reply without open_count gives 0.
                Result.success(json.optInt("open_count", 0))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * The default filter "open" is passed on unchanged; other values are up to the server.
     */
    suspend fun listMovieRequestsAdmin(filter: String = "open"): AdminRequestsResult =
        withContext(Dispatchers.IO) { listMovieRequestsAdminBlock(filter) }

    /**
     * Haalt de Watchverzoekjes-lijst op, gefilterd op [filter]. Roept
     * get_movie_requests_admin.php aan.
     */
    private suspend fun listMovieRequestsAdminBlock(filter: String): AdminRequestsResult = withContext(Dispatchers.IO) {
        val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            return@withContext AdminRequestsResult.Failure("Geen actieve sessie")
        }

        val url = "$baseUrl/backend/get_movie_requests_admin.php".toHttpUrlOrNull()
            ?: return@withContext AdminRequestsResult.Failure("Ongeldige server-URL")

        // Up to 300 requests per call are asked for.
        val bodyJson = JSONObject()
            .put("session_id", sessionId)
            .put("filter", filter)
            .put("limit", 300)
            .toString()

        val request = Request.Builder()
            .url(url)
            .post(bodyJson.toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val responseText = response.body?.string() ?: ""
                val json = try {
                    JSONObject(responseText)
                } catch (_: Exception) {
                    return@withContext AdminRequestsResult.Failure("Onverwacht antwoord van server")
                }

                if (!json.optBoolean("success", false)) {
                    return@withContext AdminRequestsResult.Failure(
                        json.optString("message", "Verzoekjes laden mislukt")
                    )
                }

                // open_count is taken from the server and can differ from requests.size, for
                // example when the filter is not "open" or the limit cuts the list short.
                val openCount = json.optInt("open_count", 0)
                val requestsJson = json.optJSONArray("requests")
                val requests = mutableListOf<AdminMovieRequest>()
                if (requestsJson != null) {
                    for (i in 0 until requestsJson.length()) {
                        val o = requestsJson.optJSONObject(i) ?: continue
                        // isNull is true both for a missing key and for a JSON null, so year and
                        // linked_movie_id then become null instead of 0. status falls back to
                        // "open".
                        requests.add(
                            AdminMovieRequest(
                                id = o.optInt("id"),
                                username = o.optString("username"),
                                title = o.optString("title"),
                                year = if (o.isNull("year")) null else o.optInt("year"),
                                createdAt = o.optString("created_at", null),
                                status = o.optString("status", "open"),
                                linkedMovieId = if (o.isNull("linked_movie_id")) null else o.optInt("linked_movie_id")
                            )
                        )
                    }
                }
                AdminRequestsResult.Success(openCount, requests)
            }
        } catch (e: Exception) {
            AdminRequestsResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * The status string is sent unchecked; which values are allowed is up to the server.
     */
    suspend fun updateMovieRequestAdmin(requestId: Int, status: String): CreateUserResult =
        withContext(Dispatchers.IO) { updateMovieRequestAdminBlock(requestId, status) }

    private suspend fun updateMovieRequestAdminBlock(requestId: Int, status: String): CreateUserResult =
        withContext(Dispatchers.IO) {
            val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
            if (sessionId.isEmpty()) {
                return@withContext CreateUserResult.Failure("Geen actieve sessie")
            }
            val url = "$baseUrl/backend/update_movie_request_admin.php".toHttpUrlOrNull()
                ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

            val bodyJson =
                JSONObject()
                    .put("session_id", sessionId)
                    .put("request_id", requestId)
                    .put("status", status)
                    .toString()

            val request =
                Request.Builder()
                    .url(url)
                    .post(bodyJson.toRequestBody(JSON))
                    .header("Content-Type", "application/json")
                    .build()

            try {
                // A null body is parsed as "", which fails to parse and becomes the "unexpected
                // answer" failure.
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string()
                    val json =
                        try {
                            JSONObject(text ?: "")
                        } catch (_: Exception) {
                            return@withContext CreateUserResult.Failure("Onverwacht antwoord van server")
                        }
                    if (!json.optBoolean("success", false)) {
                        return@withContext CreateUserResult.Failure(
                            json.optString("message", "Status bijwerken mislukt"),
                        )
                    }
                    CreateUserResult.Success
                }
            } catch (e: Exception) {
                CreateUserResult.Failure(e.message ?: "Netwerkfout")
            }
        }

    /**
     * Deletes by request id, following the same session, URL and success-flag steps as
     * deleteAdminUser.
     */
    suspend fun deleteMovieRequestAdmin(requestId: Int): CreateUserResult =
        withContext(Dispatchers.IO) { deleteMovieRequestAdminBlock(requestId) }

    /**
     * Verwijdert een filmverzoek via `backend/delete_movie_request_admin.php`.
     */
    private suspend fun deleteMovieRequestAdminBlock(requestId: Int): CreateUserResult = withContext(Dispatchers.IO) {
        val sid = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sid.isEmpty()) return@withContext CreateUserResult.Failure("Geen actieve sessie")

        val url = "$baseUrl/backend/delete_movie_request_admin.php".toHttpUrlOrNull()
            ?: return@withContext CreateUserResult.Failure("Ongeldige server-URL")

        val jsonBody = JSONObject()
            .put("session_id", sid)
            .put("request_id", requestId)
            .toString()

        val request = Request.Builder()
            .url(url)
            .post(jsonBody.toRequestBody(JSON))
            .header("Content-Type", "application/json")
            .build()

        try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                val root = try {
                    JSONObject(body.orEmpty())
                } catch (_: Exception) {
                    return@use CreateUserResult.Failure("Onverwacht antwoord van server")
                }
                if (!root.optBoolean("success", false)) {
                    return@use CreateUserResult.Failure(
                        root.optString("message", "Verzoek verwijderen mislukt"),
                    )
                }
                CreateUserResult.Success
            }
        } catch (e: Exception) {
            CreateUserResult.Failure(e.message ?: "Netwerkfout")
        }
    }

    /**
     * Asks the server to end all sessions of the account. Local prefs are not changed here,
     * whatever the result.
     */
    suspend fun logoutAllSessionsRemote(): Result<Unit> = withContext(Dispatchers.IO) {
        logoutAllSessionsRemoteBlock()
    }

    /**
     * Runs on the caller's context; logoutAllSessionsRemote provides the IO dispatcher.
     */
    private suspend fun logoutAllSessionsRemoteBlock(): Result<Unit> {
        val sessionId = prefs.getString("session_id", null)?.trim().orEmpty()
        if (sessionId.isEmpty()) {
            return Result.failure(IllegalStateException("Geen actieve sessie"))
        }
        val url =
            (baseUrl + "/backend/logout_all_sessions.php").toHttpUrlOrNull()
                ?: return Result.failure(IllegalStateException("Ongeldige server-URL"))
        val body = JSONObject()
            .put("session_id", sessionId)
            .toString()
            .toRequestBody(JSON)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val json = try {
                    JSONObject(text)
                } catch (e: Exception) {
                    return Result.failure(Exception("Onverwacht antwoord van server"))
                }
                // Success needs both a 2xx status and success true in the body; anything else uses
                // the server's message or the default text.
                if (response.isSuccessful && json.optBoolean("success", false)) {
                    Result.success(Unit)
                } else {
                    Result.failure(Exception(json.optString("message", "Uitloggen op alle apparaten mislukt")))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /** Werk het opgeslagen wachtwoord bij als "onthouden" aan staat. */
    fun updateStoredPasswordIfRemembered(newPassword: String) {
        // When remember-me is off, nothing is written, so no password is saved just because it was
        // changed.
        if (!isRememberCredentialsEnabled()) return
        // If encryption fails, encryptPassword returns null, and writing null through the editor
        // removes the stored password.
        prefs.edit().putString(KEY_REMEMBER_PASSWORD, encryptPassword(newPassword)).apply()
    }

    /**
     * Fire-and-forget: it returns Unit whatever happens, and the local session has to be cleared
     * separately with logoutLocal.
     */
    suspend fun logoutRemote() {
        withContext(Dispatchers.IO) { logoutRemoteBlock() }
    }

    private suspend fun logoutRemoteBlock() {
        // With no stored id, or with a bad URL, nothing is sent.
        val sessionId = prefs.getString("session_id", null) ?: return
        val url = (baseUrl + "/backend/logout_session.php").toHttpUrlOrNull() ?: return
        val body = JSONObject()
            .put("session_id", sessionId)
            .toString()
            .toRequestBody(JSON)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()

        try {
            // The response is closed without its body being read, and any exception is swallowed,
            // so a failed logout is never reported.
            client.newCall(request).execute().close()
        } catch (_: Exception) {
            /* ignore */
        }
    }

    /**
     * Clears the session keys but keeps the remember-me keys, so the login form can still be
     * filled in afterwards.
     */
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
        // Clears only when the player reports neither ongoing playback nor an active state, so a
        // rejected session does not log the user out mid-playback.
        if (!MusicPlayerController.isPlaybackOngoing() && !MusicPlayerController.isActive()) {
            logoutLocal()
        }
    }

    /**
     * Returned untrimmed and possibly blank; the network calls trim it themselves before use.
     */
    fun sessionId(): String? = prefs.getString(KEY_SESSION_ID, null)

    fun storedUsername(): String? = prefs.getString(KEY_USERNAME, null)

    /** Er is lokaal een sessie-ID opgeslagen. */
    fun hasLocalSession(): Boolean = prefs.getString(KEY_SESSION_ID, null) != null

    /**
     * The admin flag as last written by login or validation; it is false after logoutLocal or
     * before any login.
     */
    fun isCurrentUserAdmin(): Boolean = prefs.getBoolean(KEY_IS_ADMIN, false)

    /** Opgeslagen login-gegevens als "gebruiker onthouden" aan staat (wachtwoord versleuteld opgeslagen). */
    fun getRememberedCredentials(): Pair<String?, String?> {
        // When remember-me is off, this returns a pair of empty strings rather than nulls.
        if (!prefs.getBoolean(KEY_REMEMBER_CREDENTIALS, false)) return "" to ""
        // Either half can be null: the username if it was never stored, the password if it is
        // missing or cannot be decrypted.
        return prefs.getString(KEY_REMEMBER_USERNAME, null) to
            decryptPassword(prefs.getString(KEY_REMEMBER_PASSWORD, null))
    }

    /**
     * The remembered password is stored encrypted with an AES key that the Android keystore holds, as
     * the IV followed by the ciphertext in Base64. When the keystore fails, nothing is stored and the
     * user types the password again.
     */
    private fun encryptPassword(password: String): String? = runCatching {
        // A new Cipher per call, so encryption does not share cipher state between calls.
        val cipher = Cipher.getInstance(PASSWORD_CIPHER)
        // No IV is passed, so the keystore cipher picks one; cipher.iv below reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, passwordKey())
        // For a 5-byte password this is 12 IV bytes, 5 ciphertext bytes and a 16-byte tag, 33
        // bytes in all, which encode to 44 Base64 characters.
        Base64.encodeToString(cipher.iv + cipher.doFinal(password.toByteArray()), Base64.NO_WRAP)
    }.getOrNull()

    private fun decryptPassword(stored: String?): String? = stored?.let {
        runCatching {
            // Bad Base64, a wrong key or a failed tag check all throw inside runCatching and give
            // null.
            val bytes = Base64.decode(it, Base64.NO_WRAP)
            val cipher = Cipher.getInstance(PASSWORD_CIPHER)
            // The first GCM_IV_BYTES bytes are the IV, and 128 is the tag length in bits that GCM
            // expects by default.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), GCMParameterSpec(128, bytes, 0, GCM_IV_BYTES))
            // Decrypts the rest after the IV: of 33 bytes, 21 are ciphertext plus tag, which gives
            // 5 bytes of plain text.
            String(cipher.doFinal(bytes, GCM_IV_BYTES, bytes.size - GCM_IV_BYTES))
        }.getOrNull()
    }

    private fun passwordKey(): SecretKey {
        // Loading with null is how the AndroidKeyStore is opened; no file or password is involved.
        val store = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (store.getKey(PASSWORD_KEY_ALIAS, null) as? SecretKey)?.let { return it }
        // Reached only when the alias holds no key. A fresh key cannot decrypt passwords saved
        // under an earlier one, so those then read back as null.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                PASSWORD_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        // The key stays inside the keystore; only a handle to it is returned, and it is looked up
        // again by alias on later calls.
        return generator.generateKey()
    }

    /**
     * Reads the flag that applyLoginPreferences writes.
     */
    fun isRememberCredentialsEnabled(): Boolean =
        prefs.getBoolean(KEY_REMEMBER_CREDENTIALS, false)

    /**
     * Writes the remember-me choice in a single editor commit, so the flag, username and password
     * change together.
     */
    fun applyLoginPreferences(
        username: String,
        password: String,
        rememberCredentials: Boolean,
    ) {
        val editor = prefs.edit()
        // The username is stored exactly as passed in, and is not trimmed the way login trims it.
        if (rememberCredentials) {
            editor.putBoolean(KEY_REMEMBER_CREDENTIALS, true)
            editor.putString(KEY_REMEMBER_USERNAME, username)
            // A null result from encryptPassword removes the password key, leaving the flag on
            // with only the username saved.
            editor.putString(KEY_REMEMBER_PASSWORD, encryptPassword(password))
        } else {
            // Turning remember-me off deletes both the saved username and the encrypted password.
            editor.putBoolean(KEY_REMEMBER_CREDENTIALS, false)
            editor.remove(KEY_REMEMBER_USERNAME)
            editor.remove(KEY_REMEMBER_PASSWORD)
        }
        editor.apply()
    }
}
