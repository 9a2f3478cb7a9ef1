package com.example.media

import android.app.Activity
import android.widget.Toast
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import org.json.JSONObject

/**
 * Cast een lijst nummers als wachtrij naar het verbonden Cast-apparaat (de ontvanger uit
 * [CastOptionsProvider]).
 */
object MusicCastHelper {

    fun requestCast(
        activity: Activity,
        routeButton: MediaRouteButton,
        title: String,
        tracks: List<MusicTrack>,
    ) {
        if (tracks.isEmpty()) {
            Toast.makeText(activity, R.string.music_cast_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Without Cast support (no options provider, no services) there is no CastContext.
        val castContext = try {
            CastContext.getSharedInstance(activity)
        } catch (e: Exception) {
            null
        }
        if (castContext == null) {
            Toast.makeText(activity, R.string.music_cast_unavailable, Toast.LENGTH_LONG).show()
            return
        }
        val client = castContext.sessionManager.currentCastSession?.remoteMediaClient
        if (client == null) {
            // The hidden route button opens the device choice; the user taps cast again once
            // connected.
            routeButton.performClick()
            Toast.makeText(activity, R.string.music_cast_connect_first, Toast.LENGTH_LONG).show()
            return
        }
        val items = tracks.map { MusicStreamUrls.withCurrentSession(it) }.map { track ->
            val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                putString(MediaMetadata.KEY_TITLE, track.title)
                putString(MediaMetadata.KEY_ARTIST, track.artist)
            }
            val info = MediaInfo.Builder(track.streamUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType("audio/mpeg")
                .setMetadata(metadata)
                .build()
            MediaQueueItem.Builder(info).build()
        }
        // The list's title travels along as custom data for the receiver.
        client.queueLoad(items.toTypedArray(), 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, JSONObject().put("title", title))
        Toast.makeText(activity, R.string.music_cast_started, Toast.LENGTH_SHORT).show()
    }
}
