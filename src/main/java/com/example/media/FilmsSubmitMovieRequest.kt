/*
 * Submits a movie request with the title and the year held in the reference, then re-enables the
 * positive button. Success shows a toast and dismisses the dialog; failure shows the error and
 * leaves the dialog open.
 */
package com.example.media

import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

private suspend fun FilmsActivity.submitMovieRequest(
    sid: String,
    title: String,
    year: Ref.ObjectRef<Int?>,
    positive: Button,
    dialog: AlertDialog
) {
    val r = MovieRequestRepository.submit(sid, title, year.element)
    positive.isEnabled = true
    r.onSuccess {
        Toast.makeText(this, R.string.movie_request_success, Toast.LENGTH_SHORT).show()
        dialog.dismiss()
    }.onFailure { e ->
        Toast.makeText(this, e.message ?: getString(R.string.movie_request_error), Toast.LENGTH_LONG).show()
    }
}
