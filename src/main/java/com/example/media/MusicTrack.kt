/*
 * Describes one playable track, and isFavorite defaults to false when not given.
 */
package com.example.media

data class MusicTrack(
    val id: Int,
    val artist: String,
    val title: String,
    val album: String?,
    val category: String,
    val durationFormatted: String?,
    val streamUrl: String,
    val isFavorite: Boolean = false
)
