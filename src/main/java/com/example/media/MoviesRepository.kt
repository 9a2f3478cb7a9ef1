/*
 * Fetches the verified movie list for a session by POSTing a JSON body to the backend on the IO
 * dispatcher, then maps each array entry to a Movie. Every failure path (blank session, malformed
 * URL, HTTP error, unparsable body, a success flag that is false or missing, thrown exceptions)
 * comes back as Result.failure rather than being thrown. Entries without a positive id or a
 * non-blank title are dropped, and optional fields that are blank or null become null.
 */
package com.example.media

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object MoviesRepository {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * A getter, so AppHttp.get() is called on every use of client rather than once when the object
     * is initialised.
     */
    private val client get() = AppHttp.get()
    private val baseUrl get() = BuildConfig.BASE_URL.trimEnd('/')

    /** Leest een vlag die als boolean, getal of tekst (1, true, yes, ja) binnenkomt. */
    private fun parseBooleanFlexible(value: Any?): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> {
                // Trimmed and lowercased before matching, so " JA " counts as true while "2" or
                // "nee" count as false; for numbers, 0.5 truncates to 0 and is false.
                val s = value.trim().lowercase()
                s == "1" || s == "true" || s == "yes" || s == "ja"
            }
            else -> false
        }

    /**
     * Requires a non-blank sessionId and returns only entries that pass the id and title checks,
     * in server order.
     */
    suspend fun loadVerifiedMovies(sessionId: String): Result<List<Movie>> =
        withContext(Dispatchers.IO) {
            // Checked before any URL or request is built, so no network call is made without a
            // session.
            if (sessionId.isBlank()) {
                return@withContext Result.failure(IllegalStateException("Geen sessie"))
            }
            // toHttpUrlOrNull returns null for an unparsable URL, such as a BASE_URL without an
            // http or https scheme.
            val url = "$baseUrl/backend/get_verified_movies.php".toHttpUrlOrNull()
                ?: return@withContext Result.failure(IllegalStateException("Ongeldige URL"))

            val body = JSONObject().put("session_id", sessionId).toString()
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody(jsonMedia))
                .header("Content-Type", "application/json")
                .build()

            try {
                // use closes the response on every return path, including the early returns out of
                // withContext.
                client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // The server's "message" is preferred; "Fout <code>" is used when the body
                        // is not JSON or has no message.
                        val msg = try {
                            JSONObject(raw).optString("message", "Fout ${response.code}")
                        } catch (_: Exception) {
                            "Fout ${response.code}"
                        }
                        return@withContext Result.failure(Exception(msg))
                    }
                    // A 2xx status whose body is not a JSON object still counts as a failure.
                    val json = try {
                        JSONObject(raw)
                    } catch (_: Exception) {
                        return@withContext Result.failure(Exception("Ongeldig antwoord"))
                    }
                    // A missing "success" key defaults to false, so it is treated as a failed
                    // request.
                    if (!json.optBoolean("success", false)) {
                        return@withContext Result.failure(
                            Exception(json.optString("message", "Lijst ophalen mislukt")),
                        )
                    }
                    // A response with no "movies" array is a success with an empty list, not an
                    // error.
                    val arr = json.optJSONArray("movies") ?: return@withContext Result.success(emptyList())
                    val movies = ArrayList<Movie>(arr.length())
                    for (i in 0 until arr.length()) {
                        // Non-object array elements are skipped silently.
                        val o = arr.optJSONObject(i) ?: continue
                        val poster = o.optString("poster_url", "").ifBlank { null }
                        // Absent or JSON-null years become null; a non-numeric year string gives 0
                        // through optInt.
                        val year = if (o.has("year") && !o.isNull("year")) o.optInt("year") else null
                        val id = o.optInt("id", 0)
                        val title = o.optString("title", "").trim()
                        // A missing id defaults to 0, so it fails this check together with
                        // negative ids and blank titles.
                        if (id <= 0 || title.isEmpty()) continue
                        val rating = if (o.has("rating") && !o.isNull("rating")) {
                            // Values that cannot be read as a number fall back to NaN, which is
                            // then mapped to null.
                            o.optDouble("rating", Double.NaN).takeIf { !it.isNaN() }
                        } else {
                            null
                        }
                        val hlsPath = o.optString("hls_path", "").ifBlank { null }
                        val conversionStatus = o.optString("conversion_status", "").ifBlank { null }
                        val hasSubtitle = o.optBoolean("has_subtitle", false)
                        // The flexible parser accepts 1 or "ja" as true, whereas has_subtitle goes
                        // through optBoolean.
                        val kidsMovie = parseBooleanFlexible(o.opt("kids_movie"))
                        val genre = o.optString("genre", "").ifBlank { null }
                        val description = o.optString("description", "").ifBlank { null }
                        movies.add(
                            Movie(
                                id = id,
                                title = title,
                                year = year,
                                genre = genre,
                                description = description,
                                posterUrl = poster,
                                rating = rating,
                                hlsPath = hlsPath,
                                conversionStatus = conversionStatus,
                                hasSubtitle = hasSubtitle,
                                isKidsMovie = kidsMovie,
                            ),
                        )
                    }
                    Result.success(movies)
                }
            } catch (e: Exception) {
                // Exceptions from the network call, reading the body or building the request all
                // end up here as a failure.
                Result.failure(e)
            }
        }
}
