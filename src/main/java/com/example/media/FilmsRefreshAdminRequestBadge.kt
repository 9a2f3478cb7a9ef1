/*
 * Shows the badge only for a positive open request count; failures count as zero.
 */
package com.example.media

import android.view.View
import android.widget.TextView

private suspend fun FilmsActivity.refreshAdminRequestBadge(badge: TextView) {
    val n = AuthRepository.getOpenMovieRequestCount().getOrNull() ?: 0
    badge.visibility = if (n > 0) View.VISIBLE else View.GONE
}
