/*
 * Keeps a resume point per movie in private SharedPreferences as three long entries: position,
 * save time and duration. savePositionMs writes or clears them, and the readers derive resume
 * position, progress fraction and a recency-ordered list.
 */
package com.example.media

import android.content.Context
import android.content.SharedPreferences
import androidx.media3.common.C

/**
 * Resume position per movie (SharedPreferences), keyed by movie id.
 */
object PlaybackProgressStore {
    private const val PREFS = "playback_progress"

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * getContinueWatchingMovieIds parses ids back from the pos_ prefix, so changing it needs that
     * scan changed too.
     */
    private fun key(movieId: Int) = "pos_$movieId"
    private fun tsKey(movieId: Int) = "ts_$movieId"
    private fun durKey(movieId: Int) = "dur_$movieId"

    fun getPositionMs(context: Context, movieId: Int): Long {
        if (movieId <= 0) return 0L
        return prefs(context).getLong(key(movieId), 0L)
    }

    fun savePositionMs(context: Context, movieId: Int, positionMs: Long, durationMs: Long) {
        if (movieId <= 0) return
        val p = prefs(context).edit()
        // Under 5 s counts as not started, so all three entries are dropped.
        if (positionMs < 5_000L) {
            p.remove(key(movieId))
            p.remove(tsKey(movieId))
            p.remove(durKey(movieId))
            p.apply()
            return
        }
        // The last 5% counts as finished: a 6,000,000 ms duration gives a 5,700,000 threshold, so
        // saving at 5,800,000 clears the entry.
        if (durationMs > 0 && durationMs != C.TIME_UNSET && positionMs >= (durationMs * 0.95).toLong()) {
            p.remove(key(movieId))
            p.remove(tsKey(movieId))
            p.remove(durKey(movieId))
            p.apply()
            return
        }
        p.putLong(key(movieId), positionMs)
        p.putLong(tsKey(movieId), System.currentTimeMillis())
        // With unknown duration any earlier dur entry is kept.
        if (durationMs > 0 && durationMs != C.TIME_UNSET) {
            p.putLong(durKey(movieId), durationMs)
        }
        p.apply()
    }

    /** Most recently watched first (for Continue watching row). */
    fun getContinueWatchingMovieIds(context: Context): List<Int> {
        val prefs = prefs(context)
        val entries = mutableListOf<Pair<Int, Long>>()
        for ((k, v) in prefs.all) {
            // Only positions of 5 s or more qualify; entries lacking a timestamp read 0 and sort
            // last.
            if (!k.startsWith("pos_") || v !is Long || v < 5_000L) continue
            val id = k.removePrefix("pos_").toIntOrNull() ?: continue
            val t = prefs.getLong(tsKey(id), 0L)
            entries.add(id to t)
        }
        return entries.sortedByDescending { it.second }.map { it.first }
    }

    /**
     * Playhead progress 0f–1f, or null if not worth showing (unknown duration or already finished).
     */
    fun getWatchProgressFraction(context: Context, movieId: Int): Float? {
        if (movieId <= 0) return null
        val pos = getPositionMs(context, movieId)
        if (pos < 5_000L) return null
        val dur = prefs(context).getLong(durKey(movieId), 0L)
        if (dur <= 0L) return null
        // 1,800,000 / 7,200,000 gives 0.25; clamping covers a stored duration shorter than the
        // position.
        return (pos.toDouble() / dur.toDouble()).toFloat().coerceIn(0f, 1f)
    }

    fun clear(context: Context, movieId: Int) {
        if (movieId <= 0) return
        prefs(context).edit()
            .remove(key(movieId))
            .remove(tsKey(movieId))
            .remove(durKey(movieId))
            .apply()
    }
}
