/*
 * Plain stand-in for Media3's HLS module (androidx.media3:media3-exoplayer-hls, which no registry
 * here serves). DefaultMediaSourceFactory finds `HlsMediaSource$Factory` by this name for an HLS item.
 * The source reads the item's media playlist through the player's data source, off the main thread,
 * sums its #EXTINF durations and plays that long with no picture or sound. Decoding the segments is
 * the device's work and is not rebuilt here.
 */
package androidx.media3.exoplayer.hls

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.ParserException
import androidx.media3.common.Timeline
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.CompositeMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.Loader
import androidx.media3.exoplayer.upstream.ParsingLoadable
import java.io.IOException

/**
 * Preparing loads the playlist on a Loader; on completion a SilenceMediaSource of the summed
 * duration becomes the only child, its timeline is passed on, and periods are created and released
 * through it, so createPeriod needs a finished load. A load error is fatal at once and surfaces
 * via maybeThrowSourceInfoRefreshError.
 */
class HlsMediaSource private constructor(
    private val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : CompositeMediaSource<Unit>() {
    private var loader: Loader? = null
    private var child: MediaSource? = null

    override fun getMediaItem(): MediaItem = mediaItem

    override fun prepareSourceInternal(mediaTransferListener: TransferListener?) {
        super.prepareSourceInternal(mediaTransferListener)
        val playlist = ParsingLoadable(
            dataSourceFactory.createDataSource(),
            mediaItem.localConfiguration!!.uri,
            C.DATA_TYPE_MANIFEST,
        ) { _, input -> durationUs(input.bufferedReader().readText()) }
        loader = Loader("HlsMediaSource").also { it.startLoading(playlist, PlaylistCallback(), 0) }
    }

    private inner class PlaylistCallback : Loader.Callback<ParsingLoadable<Long>> {
        override fun onLoadCompleted(loadable: ParsingLoadable<Long>, elapsedRealtimeMs: Long, loadDurationMs: Long) {
            // The silence keeps the app's item, so the timeline still names the film's URL.
            val silence = SilenceMediaSource(loadable.result!!)
            silence.updateMediaItem(mediaItem)
            child = silence
            prepareChildSource(Unit, silence)
        }

        override fun onLoadCanceled(
            loadable: ParsingLoadable<Long>,
            elapsedRealtimeMs: Long,
            loadDurationMs: Long,
            released: Boolean,
        ) = Unit

        override fun onLoadError(
            loadable: ParsingLoadable<Long>,
            elapsedRealtimeMs: Long,
            loadDurationMs: Long,
            error: IOException,
            errorCount: Int,
        ): Loader.LoadErrorAction = Loader.DONT_RETRY_FATAL
    }

    override fun maybeThrowSourceInfoRefreshError() {
        loader?.maybeThrowError()
        super.maybeThrowSourceInfoRefreshError()
    }

    override fun onChildSourceInfoRefreshed(childSourceId: Unit, mediaSource: MediaSource, newTimeline: Timeline) =
        refreshSourceInfo(newTimeline)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod =
        child!!.createPeriod(id, allocator, startPositionUs)

    override fun releasePeriod(mediaPeriod: MediaPeriod) = child!!.releasePeriod(mediaPeriod)

    override fun releaseSourceInternal() {
        loader?.release()
        loader = null
        child = null
        super.releaseSourceInternal()
    }

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        /**
         * The provider is ignored here, whereas Media3's factory keeps it.
         */
        override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): Factory = this

        /**
         * The policy is ignored too, unlike Media3, whose factory stores it to decide retries.
         */
        override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): Factory = this

        override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS)

        override fun createMediaSource(mediaItem: MediaItem): HlsMediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }

    private companion object {
        /** The sum of a media playlist's `#EXTINF:<seconds>,` durations, in microseconds. */
        fun durationUs(playlist: String): Long {
            val seconds = playlist.lineSequence()
                .filter { it.startsWith("#EXTINF:") }
                .map { it.removePrefix("#EXTINF:").substringBefore(',').trim().toDouble() }
                .toList()
            if (seconds.isEmpty()) {
                throw ParserException.createForMalformedManifest("Geen HLS-mediaplaylist", null)
            }
            return (seconds.sum() * C.MICROS_PER_SECOND).toLong()
        }
    }
}
