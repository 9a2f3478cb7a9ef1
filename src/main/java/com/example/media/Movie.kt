/*
 * Holds one movie's catalogue data and derives two views of it: whether it can be played over HLS,
 * and a cleaned list of genre tags.
 */
package com.example.media

import java.util.Locale

data class Movie(
    val id: Int,
    val title: String,
    val year: Int?,
    val genre: String?,
    val description: String?,
    val posterUrl: String?,
    val rating: Double? = null,
    val hlsPath: String? = null,
    val conversionStatus: String? = null,
    val hasSubtitle: Boolean = false,
    val isKidsMovie: Boolean = false,
) {
    fun canStream(): Boolean {
        if (hlsPath.isNullOrBlank()) return false
        val status = conversionStatus?.trim()?.lowercase(Locale.US).orEmpty()
        // The status check ignores case and surrounding spaces, and a missing status counts as
        // playable: " Done" passes, "converting" fails.
        return status.isEmpty() || status == "done" || status == "completed" || status == "ready"
    }

    fun genreTags(): List<String> {
        val raw = genre?.trim().orEmpty()
        if (raw.isEmpty()) return listOf("Algemeen")
        // Comma, semicolon and slash all separate tags; "Drama, Comedy;Drama" yields [Drama,
        // Comedy].
        return raw.split(",", ";", "/")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }
}
