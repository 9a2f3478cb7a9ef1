package com.example.media

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.launch

object MusicListUi {
    fun <T> loadList(
        owner: LifecycleOwner,
        progress: ProgressBar,
        empty: TextView,
        context: Context,
        showToastOnError: Boolean = true,
        content: View? = null,
        fetch: suspend () -> Result<List<T>>,
        onLoaded: (List<T>) -> Unit,
    ) {
        // A failure writes its message into the empty view, so the empty-state text it had first is
        // kept in the view's tag for a later empty result.
        val emptyText = empty.tag as? CharSequence ?: empty.text.also { empty.tag = it }
        // The launch is bound to the owner's lifecycle and is cancelled when the owner is
        // destroyed.
        owner.lifecycleScope.launch {
            progress.visibility = View.VISIBLE
            fetch()
                .onSuccess { items ->
                    progress.visibility = View.GONE
                    // onLoaded is never called for an empty result, so the caller's existing state
                    // stays as it is.
                    if (items.isEmpty()) {
                        empty.text = emptyText
                        empty.visibility = View.VISIBLE
                        content?.visibility = View.GONE
                    } else {
                        empty.visibility = View.GONE
                        content?.visibility = View.VISIBLE
                        onLoaded(items)
                    }
                }
                .onFailure { error ->
                    progress.visibility = View.GONE
                    // On failure the empty view shows the error message. The content view's
                    // visibility is left unchanged. An error without a message gets a generic text.
                    val message = error.message ?: context.getString(R.string.error_generic)
                    empty.visibility = View.VISIBLE
                    empty.text = message
                    if (showToastOnError) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                    }
                }
        }
    }
}
