package com.example.media

/**
 * Pairs a movie with its optional watch progress for one card.
 */
data class StreamingCardItem(
    val movie: Movie,
    /** Playback completion fraction in 0f..1f; null hides the progress UI. */
    val watchProgressFraction: Float? = null,
)
