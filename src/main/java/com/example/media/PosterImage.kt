package com.example.media

import android.content.Context
import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

/** The poster request for [movieId], decoded at the slot size with a width-specific cache key. */
fun moviePosterRequest(context: Context, movieId: Int, slot: PosterSlot = PosterSlot.CARD): ImageRequest.Builder {
    val density = context.resources.displayMetrics.density
    val widthPx = (slot.widthDp * density).toInt().coerceIn(64, 640)
    val heightPx = (slot.heightDp * density).toInt().coerceIn(64, 960)
    val url = PosterUrls.urlForPoster(movieId, widthPx)
    val cacheKey = PosterUrls.cacheKey(movieId, widthPx)
    return ImageRequest.Builder(context)
        .data(url)
        .size(widthPx, heightPx)
        .scale(Scale.FILL)
        .precision(Precision.INEXACT)
        .allowRgb565(true)
        .diskCacheKey(cacheKey)
        .memoryCacheKey(cacheKey)
        .diskCachePolicy(CachePolicy.ENABLED)
        .memoryCachePolicy(CachePolicy.ENABLED)
        .networkCachePolicy(CachePolicy.ENABLED)
}

/**
 * Loads the movie poster into this view, decoded at the slot size with a width-specific cache key.
 */
fun ImageView.loadMoviePoster(movieId: Int, slot: PosterSlot = PosterSlot.CARD) {
    if (movieId <= 0) return
    Coil.imageLoader(context).enqueue(
        moviePosterRequest(context, movieId, slot)
            .target(this)
            .crossfade(120)
            .placeholder(R.drawable.bg_menu_tile)
            .error(R.drawable.bg_menu_tile)
            .build()
    )
}
