/*
 * Builds backend URLs and cache keys for a movie's poster, HLS entry, subtitle and subtitle
 * playlist, all from BuildConfig.API_BASE_URL with trailing slashes dropped. A session id travels
 * as a URL-encoded session_id query parameter, either built into the URL or appended to an
 * existing one by withSession.
 */
package com.example.media

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal object PosterUrls {
    const val SESSION_HEADER = "X-Session-Id"

    /**
     * A positive width is appended right after the id with no separator, so movie 7 at 224 px
     * gives poster_7224, while a width of zero or less gives poster_movie_7.
     */
    fun cacheKey(movieId: Int, widthPx: Int = 0): String =
        if (widthPx > 0) "poster_${movieId}${widthPx}" else "poster_movie_$movieId"

    fun urlForPoster(movieId: Int, widthPx: Int = 0): String {
        // Trimming trailing slashes keeps a single slash before backend when the configured base
        // ends with one.
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        val url = "$base/backend/get_poster_user.php?movie_id=$movieId"
        // The width parameter is added only for widths above zero, so the default 0 requests the
        // poster without it.
        return if (widthPx > 0) "${url}&width=${widthPx}" else url
    }

    @Throws(UnsupportedEncodingException::class)
    fun withSession(url: String?, sessionId: String?): String? {
        // A null or blank URL yields null, and a null or blank session id returns the URL as
        // given.
        if (url.isNullOrBlank()) return null
        if (sessionId.isNullOrBlank()) return url
        // Uses & when the URL already has a query string, otherwise starts one with ?.
        val sep = if (url.contains("?")) "&" else "?"
        val encoded = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.toString())
        return "$url${sep}session_id=$encoded"
    }

    /** HLS entry URL for the movie, with session_id when one is given. */
    fun hlsStreamEntryUrl(movieId: Int, sessionId: String?): String {
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        if (sessionId.isNullOrBlank()) return "$base/backend/get_hls_file_user.php?movie_id=$movieId"
        val encoded = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.toString())
        return "$base/backend/get_hls_file_user.php?movie_id=$movieId&session_id=$encoded"
    }

    /** Subtitle URL for the movie, with session_id when one is given. */
    fun subtitleUserUrl(movieId: Int, sessionId: String?): String {
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        if (sessionId.isNullOrBlank()) return "$base/backend/get_subtitle_user.php?movie_id=$movieId"
        val encoded = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.toString())
        return "$base/backend/get_subtitle_user.php?movie_id=$movieId&session_id=$encoded"
    }

    /** Subtitle playlist URL for the movie, with session_id when one is given. */
    @Throws(UnsupportedEncodingException::class)
    fun subtitlePlaylistUserUrl(movieId: Int, sessionId: String?): String {
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        if (sessionId.isNullOrBlank()) return "$base/backend/get_subtitle_playlist_user.php?movie_id=$movieId"
        val encoded = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.toString())
        return "$base/backend/get_subtitle_playlist_user.php?movie_id=$movieId&session_id=$encoded"
    }
}
