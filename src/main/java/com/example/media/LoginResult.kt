/*
 * Login outcome: a signed-in username on success, otherwise an error message.
 */
package com.example.media

sealed class LoginResult {
    data class Success(val username: String) : LoginResult()
    data class Failure(val message: String) : LoginResult()
}
