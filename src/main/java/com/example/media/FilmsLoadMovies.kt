/*
 * Loads verified movies for a session id and updates the films screen from the result. An empty
 * list clears the in-memory and local caches and shows the empty message. A non-empty list
 * replaces both caches, warms posters and reapplies the current filter. On failure, an earlier
 * cached list stays visible with an error and a retry button; otherwise a full error is shown.
 */
package com.example.media

import android.view.View

private suspend fun FilmsActivity.loadMovies(sid: String) {
    val result = MoviesRepository.loadVerifiedMovies(sid)

    // Loading indicators stop before either branch, so every outcome ends loading.
    progress.visibility = View.GONE
    refresh.isRefreshing = false

    result
        .onSuccess { list ->
            if (list.isEmpty()) {
                cachedMovies = null
                saveMoviesToLocalCache(emptyList())
                empty.text = getString(R.string.films_empty)
                empty.visibility = View.VISIBLE
                scroll.visibility = View.GONE
                content.visibility = View.GONE
            } else {
                cachedMovies = list
                saveMoviesToLocalCache(list)
                PosterCacheWarmer.warmPriority(applicationContext, list)
                hasShownCachedFallback = false
                empty.visibility = View.GONE
                scroll.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
                applyCurrentFilter()
            }
        }
        .onFailure { e ->
            val fallback = cachedMovies
            if (!fallback.isNullOrEmpty()) {
                error.text = getString(R.string.films_load_error_cached)
                error.visibility = View.VISIBLE
                retry.visibility = View.VISIBLE
                scroll.visibility = View.VISIBLE
                content.visibility = View.VISIBLE
            } else {
                showError(e.message ?: getString(R.string.films_load_error))
            }
        }
}
