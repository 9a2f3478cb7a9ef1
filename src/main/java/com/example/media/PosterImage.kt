package com.example.media

import android.widget.ImageView
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale

/**
 * Loads the movie poster into this view, decoded at the slot size with a width-specific cache key.
 */
fun ImageView.loadMoviePoster(movieId: Int, slot: PosterSlot = PosterSlot.CARD) {
    if (movieId <= 0) return
    val density = resources.displayMetrics.density
    val widthPx = (slot.widthDp * density).toInt().coerceIn(64, 640)
    val heightPx = (slot.heightDp * density).toInt().coerceIn(64, 960)
    val url = PosterUrls.urlForPoster(movieId, widthPx)
    val cacheKey = PosterUrls.cacheKey(movieId, widthPx)
    Coil.imageLoader(context).enqueue(
        ImageRequest.Builder(context)
            .data(url)
            .target(this)
            .size(widthPx, heightPx)
            .scale(Scale.FILL)
            .precision(Precision.INEXACT)
            .allowRgb565(true)
            .crossfade(120)
            .placeholder(R.drawable.bg_menu_tile)
            .error(R.drawable.bg_menu_tile)
            .diskCacheKey(cacheKey)
            .memoryCacheKey(cacheKey)
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .build()
    )
}
