package com.example.media

/** A movie request submitted by the user. */
data class UserMovieRequest(
    val id: Int,
    val title: String,
    val year: Int?,
    val createdAt: String?,
    val updatedAt: String?,
    val status: String,
    val linkedMovieId: Int?,
)
