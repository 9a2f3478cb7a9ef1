/*
 * Holds a user's last login, device and IP, each nullable, plus an admin flag.
 */
package com.example.media

data class AccountInfo(
  val lastLogin: String?,
  val lastDevice: String?,
  val lastIp: String?,
  val isAdmin: Boolean
)
