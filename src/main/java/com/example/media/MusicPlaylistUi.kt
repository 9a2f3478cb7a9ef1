/*
 * Opens the playlist picker sheet and the create and delete confirmation dialogs, and hands the
 * user's choices back through callbacks. The picker is keyed by a fragment tag, so a second
 * request while one is showing does nothing. Both dialogs pass null as the positive button's
 * listener and attach their own click handler in the show listener, because the buttons can only
 * be fetched once the dialog is shown. This keeps the create dialog open when its input fails
 * validation.
 */
package com.example.media

import android.view.ContextThemeWrapper
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object MusicPlaylistUi {

    fun showPlaylistPicker(activity: FragmentActivity, track: MusicTrack) {
        val fm = activity.supportFragmentManager
        // Returns early if a sheet with this tag is already attached, so a double tap does not
        // stack two pickers.
        if (fm.findFragmentByTag(MusicPlaylistPickerBottomSheet.FRAGMENT_TAG) != null) return
        MusicPlaylistPickerBottomSheet.newInstance(track.id)
            .show(fm, MusicPlaylistPickerBottomSheet.FRAGMENT_TAG)
    }

    fun showCreatePlaylistDialog(activity: FragmentActivity, onCreate: (String) -> Unit) {
        // The themed wrapper makes the inflated text fields use the same dialog theme as the
        // builder.
        val themed = ContextThemeWrapper(activity, R.style.Theme_Media_AlertDialog)
        val dialogView = LayoutInflater.from(themed).inflate(R.layout.dialog_music_playlist_create, null)
        val layoutName = dialogView.findViewById<TextInputLayout>(R.id.layout_playlist_name)
        val inputName = dialogView.findViewById<TextInputEditText>(R.id.input_playlist_name)

        val dialog = MaterialAlertDialogBuilder(activity, R.style.Theme_Media_AlertDialog)
            .setTitle(R.string.music_playlist_create)
            .setView(dialogView)
            .setPositiveButton(R.string.music_playlist_create, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                setTextColor(ContextCompat.getColor(activity, R.color.streaming_red))
                setOnClickListener {
                    // Clears any earlier error before validating, so a corrected name no longer
                    // shows the message.
                    layoutName.error = null
                    // Null text becomes empty, and a whitespace-only entry such as "   " trims to
                    // empty and is rejected below.
                    val name = inputName.text?.toString().orEmpty().trim()
                    if (name.isEmpty()) {
                        layoutName.error = activity.getString(R.string.music_playlist_name_required)
                        return@setOnClickListener
                    }
                    // The dialog is dismissed only after the callback runs, and only for a
                    // non-empty name.
                    onCreate(name)
                    dialog.dismiss()
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(activity, R.color.streaming_text_muted)
            )
        }
        dialog.show()
        inputName.requestFocus()
    }

    fun showDeletePlaylistDialog(
        activity: FragmentActivity,
        playlistTitle: String,
        onConfirm: () -> Unit
    ) {
        val dialog = MaterialAlertDialogBuilder(activity, R.style.Theme_Media_AlertDialog)
            .setTitle(R.string.music_playlist_delete)
            .setMessage(activity.getString(R.string.music_playlist_delete_confirm, playlistTitle))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.music_playlist_delete, null)
            .create()
        dialog.setOnShowListener {
            // Unlike the create dialog, these button lookups use safe calls, so a missing button
            // is simply skipped.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                setTextColor(ContextCompat.getColor(activity, R.color.streaming_red))
                setOnClickListener {
                    onConfirm()
                    dialog.dismiss()
                }
            }
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(
                ContextCompat.getColor(activity, R.color.streaming_text_muted)
            )
        }
        dialog.show()
    }
}
