/*
 * Asks the backend version endpoint whether a newer or required build exists and turns the answer
 * into a UI hint, which is cached for five minutes in two volatile fields. Every failure path (bad
 * URL, HTTP error, exception, success false, no_policy) yields Ok and still stamps the cache time,
 * so it is not retried before the TTL ends. fetchDownloadUrl queries the same endpoint but neither
 * reads nor writes the cache.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

object AppVersionChecker {

    /** Cache-duur voor de server policy. */
    private const val CACHE_TTL_MS = 5 * 60_000L

    /**
     * Starting at 0 makes the first call always fetch, because the current time is far more than
     * 300,000 ms past the epoch.
     */
    @Volatile private var cachedAtMs: Long = 0L
    @Volatile private var cachedHint: UiHint = UiHint.Ok

    /**
     * UI hint voor gebruikers.
     *
     * - [UiHint.Blocked] -> er is een nieuwere versie; toon boodschap en download-link.
     * - [UiHint.Ok] -> niets te melden.
     */
    sealed class UiHint {
        data object Ok : UiHint()
        data class Blocked(
            val message: String,
            val downloadUrl: String = "https://media-host.example/Media.apk"
        ) : UiHint()
    }

    /**
     * Evaluated on every access, so each request calls AppHttp.shortTimeout() again.
     */
    private val client get() = AppHttp.shortTimeout()

    private val baseUrl: String
        get() = BuildConfig.BASE_URL.trimEnd('/')

    /**
     * Haal de UI hint op (resultaat wordt gecached).
     */
    suspend fun fetchUiHint(): UiHint = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        // The check is inclusive. After a fetch at t=1,000,000, a call at 1,300,000 is served from
        // the cache and one at 1,300,001 fetches again. There is no lock, so concurrent callers
        // after expiry may each send a request.
        if (now - cachedAtMs <= CACHE_TTL_MS) return@withContext cachedHint

        val url = "$baseUrl/backend/get_app_version.php".toHttpUrlOrNull() ?: run {
            cachedHint = UiHint.Ok
            cachedAtMs = now
            return@withContext cachedHint
        }

        val request = Request.Builder().url(url).get().build()

        val json = try {
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    cachedHint = UiHint.Ok
                    cachedAtMs = now
                    return@withContext cachedHint
                }
                // Non-JSON content throws here and is caught below as Ok.
                JSONObject(body)
            }
        } catch (e: Exception) {
            // Fail-open
            cachedHint = UiHint.Ok
            cachedAtMs = now
            return@withContext cachedHint
        }

        val success = json.optBoolean("success", false)
        if (!success) {
            cachedHint = UiHint.Ok
            cachedAtMs = now
            return@withContext cachedHint
        }

        val noPolicy = json.optBoolean("no_policy", false)
        if (noPolicy) {
            cachedHint = UiHint.Ok
            cachedAtMs = now
            return@withContext cachedHint
        }

        // A missing version_code reads as 0, which never triggers the second rule.
        val versionCode = json.optInt("version_code", 0)
        // org.json treats an absent key as null too, so rule 1 is skipped unless the key holds a
        // number.
        val minVersionCode: Int? = if (json.isNull("min_version_code")) null else json.optInt("min_version_code", 0)
        val updateMessage = json.optString("update_message", "").trim()
            .ifBlank { "Er is een nieuwe versie van de app beschikbaar." }
        val downloadUrlRaw = json.optString("download_url", "").ifBlank { null }
        // A blank download_url is passed on as null.
        val downloadUrl = AppUpdateHelper.resolveDownloadUrl(downloadUrlRaw)

        // 3 = versiecode van deze build
        // 1) Update nodig
        if (minVersionCode != null && 3 < minVersionCode) {
            cachedHint = UiHint.Blocked(
                message = updateMessage,
                downloadUrl = downloadUrl
            )
            cachedAtMs = now
            return@withContext cachedHint
        }

        // 2) Nieuwere versie beschikbaar
        if (3 < versionCode) {
            cachedHint = UiHint.Blocked(
                message = updateMessage,
                downloadUrl = downloadUrl
            )
            cachedAtMs = now
            return@withContext cachedHint
        }

        // Reached when this build is the same as or newer than both server codes.
        cachedHint = UiHint.Ok
        cachedAtMs = now
        cachedHint
    }

    /**
     * Ignores no_policy, and returns the same fallback link as the Blocked default on every
     * failure.
     */
    suspend fun fetchDownloadUrl(): String = withContext(Dispatchers.IO) {
        val url = "$baseUrl/backend/get_app_version.php".toHttpUrlOrNull() ?: run {
            return@withContext "https://media-host.example/Media.apk"
        }

        val request = Request.Builder().url(url).get().build()
        val json = try {
            client.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext "https://media-host.example/Media.apk"
                JSONObject(resp.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            return@withContext "https://media-host.example/Media.apk"
        }

        val success = json.optBoolean("success", false)
        if (!success) return@withContext "https://media-host.example/Media.apk"

        val downloadUrlRaw = json.optString("download_url", "").ifBlank { null }
        AppUpdateHelper.resolveDownloadUrl(downloadUrlRaw)
    }
}
