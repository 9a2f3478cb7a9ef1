/*
 * Pairs a playlist summary with the full list of its tracks.
 */
package com.example.media

data class MusicPlaylistDetail(
    val playlist: MusicPlaylistSummary,
    val tracks: List<MusicTrack>,
)
