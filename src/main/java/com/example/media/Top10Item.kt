/*
 * Pairs a movie with its displayed rank; the two together form the row's diff identity.
 */
package com.example.media

data class Top10Item(
    val rank: Int,
    val movie: Movie,
)
