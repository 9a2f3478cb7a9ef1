/*
 * Holds one stream entry. playbackUrl prefers an absolute streamUrl, then an absolute hlsPath,
 * then a root-relative hlsPath appended to BASE_URL, and otherwise returns null.
 */
package com.example.media

data class LiveStream(
    val id: String,
    val title: String,
    val streamUrl: String?,
    val hlsPath: String?,
) {
    fun playbackUrl(): String? {
        val full = streamUrl?.trim().orEmpty()
        if (full.startsWith("http://") || full.startsWith("https://")) return full
        val path = hlsPath?.trim().orEmpty()
        if (path.isEmpty()) return null
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        if (path.startsWith("/")) {
            val base = BuildConfig.BASE_URL.trimEnd('/')
            return "$base$path"
        }
        return null
    }
}
