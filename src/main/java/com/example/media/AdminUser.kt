/*
 * Holds one user account as shown in the admin user list.
 */
package com.example.media

data class AdminUser(
    val id: Int,
    val username: String,
    val email: String,
    val isAdmin: Boolean,
    val hasVpn: Boolean,
    val lastLogin: String?,
)
