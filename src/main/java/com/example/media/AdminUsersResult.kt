/*
 * Result of loading admin users: either the user list or an error message.
 */
package com.example.media

sealed class AdminUsersResult {
    data class Success(val users: List<AdminUser>) : AdminUsersResult()
    data class Failure(val message: String) : AdminUsersResult()
}
