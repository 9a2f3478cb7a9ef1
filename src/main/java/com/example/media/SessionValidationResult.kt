package com.example.media

/** Result of a proactive session check. [NetworkError] must not wipe a valid session. */
enum class SessionValidationResult {
    Valid,
    Invalid,
    NetworkError,
}
