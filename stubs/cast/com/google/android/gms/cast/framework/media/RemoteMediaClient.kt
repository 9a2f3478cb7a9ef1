/*
 * Stand-in for the Cast framework's RemoteMediaClient (play-services-cast-framework is not served
 * here). It plays nothing: it keeps the queue it is given, readable through mediaStatus.
 */
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.MediaStatus
import org.json.JSONObject

class RemoteMediaClient internal constructor() {
    var mediaStatus: MediaStatus? = null
        private set

    fun queueLoad(items: Array<MediaQueueItem>, startIndex: Int, repeatMode: Int, customData: JSONObject?) {
        mediaStatus = MediaStatus(items.toList(), startIndex, repeatMode, customData)
    }
}
