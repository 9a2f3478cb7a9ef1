/*
 * Outcome of loading admin requests: rows with open count, or message.
 */
package com.example.media

sealed class AdminRequestsResult {
    data class Success(val openCount: Int, val requests: List<AdminMovieRequest>) : AdminRequestsResult()
    data class Failure(val message: String) : AdminRequestsResult()
}
