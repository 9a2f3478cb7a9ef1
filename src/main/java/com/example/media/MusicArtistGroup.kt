/*
 * Pairs an artist name with the number of tracks counted for it.
 */
package com.example.media

data class MusicArtistGroup(
    val artist: String,
    val trackCount: Int,
)
