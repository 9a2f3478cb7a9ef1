/*
 * Builds stream URLs that carry the current session id as a URL-encoded query parameter. With no
 * session, or one that is blank after trimming, the track is returned unchanged.
 */
package com.example.media

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object MusicStreamUrls {

    fun withCurrentSession(track: MusicTrack): MusicTrack {
        val sessionId = AuthRepository.sessionId()?.trim().orEmpty()
        if (sessionId.isEmpty()) return track
        return track.copy(streamUrl = build(track.id, sessionId))
    }

    fun build(trackId: Int, sessionId: String): String {
        val base = BuildConfig.BASE_URL.trimEnd('/')
        val encoded = URLEncoder.encode(sessionId, StandardCharsets.UTF_8.toString())
        return "$base/backend/get_music_file_app.php?id=$trackId&session_id=$encoded"
    }
}
