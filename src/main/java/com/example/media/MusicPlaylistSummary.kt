/*
 * Holds one playlist's list-row data, including ownership, visibility and admin-hidden flags.
 */
package com.example.media

data class MusicPlaylistSummary(
    val id: Int,
    val name: String,
    val ownerUsername: String,
    val isPublic: Boolean,
    val isMine: Boolean,
    val isHiddenByAdmin: Boolean,
    val trackCount: Int
)
