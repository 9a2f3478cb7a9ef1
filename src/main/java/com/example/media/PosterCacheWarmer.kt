package com.example.media

import android.content.Context
import coil.Coil

/**
 * Fetches the card posters of the first movies ahead of time, with the same request as
 * [loadMoviePoster], so the cards then load them from the cache.
 */
object PosterCacheWarmer {
    private const val PRIORITY_COUNT = 12

    fun warmPriority(context: Context, movies: List<Movie>) {
        val imageLoader = Coil.imageLoader(context)
        movies.filter { it.id > 0 }.take(PRIORITY_COUNT).forEach { movie ->
            imageLoader.enqueue(moviePosterRequest(context, movie.id).build())
        }
    }
}
