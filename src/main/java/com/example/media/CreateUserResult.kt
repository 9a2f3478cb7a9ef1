/*
 * Sealed outcome of creating a user: success, or a failure message.
 */
package com.example.media

sealed class CreateUserResult {
    data object Success : CreateUserResult()
    data class Failure(val message: String) : CreateUserResult()
}
