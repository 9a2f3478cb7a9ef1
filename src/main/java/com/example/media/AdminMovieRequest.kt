/*
 * Holds one movie request for admin views, with optional year, creation time and linked movie id.
 */
package com.example.media

data class AdminMovieRequest(
  val id: Int,
  val username: String,
  val title: String,
  val year: Int?,
  val createdAt: String?,
  val status: String,
  val linkedMovieId: Int? = null
)
