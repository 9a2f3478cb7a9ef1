/*
 * Bottom sheet that adds one track, passed by id in its arguments, to a playlist the user either
 * picks or creates. When the view is created, it loads the user's own playlists through
 * MusicListUi.loadList and fills the list with a new adapter, and tapping a row adds the track to
 * that playlist. The create button asks for a title, creates the playlist, then adds the track to
 * it. Each success shows a toast and dismisses the sheet, and failures show the error message.
 */
package com.example.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class MusicPlaylistPickerBottomSheet : BottomSheetDialogFragment() {

    override fun getTheme(): Int = R.style.Theme_Media_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_music_playlist_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws when no arguments are set, so the sheet must be built through
        // newInstance.
        val trackId = requireArguments().getInt(ARG_TRACK_ID)
        val progress = view.findViewById<ProgressBar>(R.id.playlist_picker_progress)
        val empty = view.findViewById<TextView>(R.id.playlist_picker_empty)
        val list = view.findViewById<RecyclerView>(R.id.playlist_picker_list)
        list.layoutManager = LinearLayoutManager(requireContext())
        // The session id is read once here and captured by every repository call below, including
        // the calls made later from taps.
        val sid = AuthRepository.sessionId().orEmpty()

        view.findViewById<MaterialButton>(R.id.playlist_picker_create).setOnClickListener {
            val act = activity ?: return@setOnClickListener
            MusicPlaylistUi.showCreatePlaylistDialog(act) { title ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // The track is added only after create succeeds, using the new playlist's id.
                    // A failure at either step goes to the same message toast.
                    MusicPlaylistRepository.create(sid, title)
                        .onSuccess { created ->
                            MusicPlaylistRepository.addTrack(sid, created.id, trackId)
                                .onSuccess {
                                    safeToast(R.string.music_playlist_added)
                                    // dismissAllowingStateLoss lets the sheet close even when the
                                    // coroutine finishes after the host has saved its state.
                                    dismissAllowingStateLoss()
                                }
                                .onFailure { e -> safeToast(e.message) }
                        }
                        .onFailure { e -> safeToast(e.message) }
                }
            }
        }

        // The first lambda fetches the rows and the second receives them. Progress and empty views
        // are passed in alongside the view lifecycle owner.
        MusicListUi.loadList(
            viewLifecycleOwner,
            progress,
            empty,
            requireContext(),
            false,
            list,
            {
                MusicPlaylistRepository.listMine(sid)
            },
            { rows ->
                if (!isAdded) return@loadList
                // The isAdded check above stops rows from being bound once the sheet is detached.
                // A new adapter is built for each loaded result, and its click handler captures
                // the session and track ids.
                val adapter = MusicPlaylistListAdapter { summary ->
                    viewLifecycleOwner.lifecycleScope.launch {
                        MusicPlaylistRepository.addTrack(sid, summary.id, trackId)
                            .onSuccess {
                                safeToast(R.string.music_playlist_added)
                                dismissAllowingStateLoss()
                            }
                            .onFailure { e -> safeToast(e.message) }
                    }
                }
                adapter.submit(rows)
                list.adapter = adapter
            },
        )
    }

    /**
     * Returns quietly when the fragment is detached, because requireContext would throw then.
     */
    private fun safeToast(@StringRes messageRes: Int) {
        if (!isAdded) return
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show()
    }

    private fun safeToast(message: String?) {
        // A null or blank message, such as one from an exception without text, shows no toast.
        // Errors that are shown use the long duration.
        if (!isAdded || message.isNullOrBlank()) return
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
    }

    companion object {
        const val FRAGMENT_TAG = "music_playlist_picker"

        private const val ARG_TRACK_ID = "track_id"

        /**
         * Stores the track id in the arguments bundle, which onViewCreated reads back.
         */
        fun newInstance(trackId: Int): MusicPlaylistPickerBottomSheet =
            MusicPlaylistPickerBottomSheet().apply {
                arguments = Bundle().apply { putInt(ARG_TRACK_ID, trackId) }
            }
    }
}
