/*
 * Sealed outcome of a password change: success, or a failure message.
 */
package com.example.media

sealed class ChangePasswordResult {
    data object Success : ChangePasswordResult()
    data class Failure(val message: String) : ChangePasswordResult()
}
