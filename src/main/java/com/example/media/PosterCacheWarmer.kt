package com.example.media

import android.content.Context
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

/**
 * Fetches the card posters of the first movies ahead of time, with the same URL, size and cache
 * keys as [loadMoviePoster], so the cards then load them from the cache.
 */
object PosterCacheWarmer {
    private const val PRIORITY_COUNT = 12

    fun warmPriority(context: Context, movies: List<Movie>) {
        val density = context.resources.displayMetrics.density
        val widthPx = (PosterSlot.CARD.widthDp * density).toInt().coerceIn(64, 640)
        val heightPx = (PosterSlot.CARD.heightDp * density).toInt().coerceIn(64, 960)
        val imageLoader = Coil.imageLoader(context)
        movies.filter { it.id > 0 }.take(PRIORITY_COUNT).forEach { movie ->
            val cacheKey = PosterUrls.cacheKey(movie.id, widthPx)
            imageLoader.enqueue(
                ImageRequest.Builder(context)
                    .data(PosterUrls.urlForPoster(movie.id, widthPx))
                    .size(widthPx, heightPx)
                    .scale(Scale.FILL)
                    .precision(Precision.INEXACT)
                    .allowRgb565(true)
                    .diskCacheKey(cacheKey)
                    .memoryCacheKey(cacheKey)
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .build()
            )
        }
    }
}
