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
                    // visibility is left unchanged.
                    empty.visibility = View.VISIBLE
                    empty.text = error.message
                    if (showToastOnError) {
                        Toast.makeText(context, error.message, Toast.LENGTH_LONG).show()
                    }
                }
        }
    }
}
