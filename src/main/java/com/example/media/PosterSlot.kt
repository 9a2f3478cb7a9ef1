package com.example.media

/** Card size buckets for decode dimensions (dp). */
enum class PosterSlot(val widthDp: Int, val heightDp: Int) {
    CARD(112, 170),
    LIST(96, 140),
    SHEET(108, 162),
}
