/*
 * Stand-in for the Cast media classes (play-services-cast, which is not served here): only the
 * members the app calls, plus the getters to read back what was loaded.
 */
package com.google.android.gms.cast

import org.json.JSONObject

class MediaMetadata(val mediaType: Int) {
    private val values = mutableMapOf<String, String>()

    /**
     * Any key is accepted here, whereas the Cast library's putString throws
     * IllegalArgumentException when a well-known key is not of string type.
     */
    fun putString(key: String, value: String) {
        values[key] = value
    }

    fun getString(key: String): String? = values[key]

    companion object {
        const val MEDIA_TYPE_MUSIC_TRACK = 3
        const val KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE"
        const val KEY_ARTIST = "com.google.android.gms.cast.metadata.ARTIST"
    }
}

class MediaInfo private constructor(
    val contentId: String,
    val streamType: Int,
    val contentType: String?,
    val metadata: MediaMetadata?,
) {
    class Builder(private val contentId: String) {
        private var streamType = STREAM_TYPE_NONE
        private var contentType: String? = null
        private var metadata: MediaMetadata? = null

        fun setStreamType(streamType: Int): Builder = apply { this.streamType = streamType }

        fun setContentType(contentType: String): Builder = apply { this.contentType = contentType }

        fun setMetadata(metadata: MediaMetadata): Builder = apply { this.metadata = metadata }

        fun build(): MediaInfo = MediaInfo(contentId, streamType, contentType, metadata)
    }

    companion object {
        const val STREAM_TYPE_NONE = 0
        const val STREAM_TYPE_BUFFERED = 1
    }
}

class MediaQueueItem private constructor(val media: MediaInfo) {
    class Builder(private val media: MediaInfo) {
        fun build(): MediaQueueItem = MediaQueueItem(media)
    }
}

class MediaStatus internal constructor(
    val queueItems: List<MediaQueueItem>,
    val currentItemIndex: Int,
    val queueRepeatMode: Int,
    val customData: JSONObject?,
) {
    companion object {
        const val REPEAT_MODE_REPEAT_OFF = 0
    }
}
