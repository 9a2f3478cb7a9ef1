/*
 * Adds drag-to-reorder to a track list while the caller keeps ownership of the list through getter
 * and setter callbacks. Each move swaps the two positions in a copy, stores the copy and pushes it
 * to the adapter. Saving is left to onPersistOrder, which runs once the drag ends.
 */
package com.example.media

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.Collections

object MusicReorderHelper {

    fun attach(
        list: RecyclerView,
        getTracks: () -> List<MusicTrack>,
        setTracks: (List<MusicTrack>) -> Unit,
        getAdapter: () -> MusicTrackListAdapter?,
        onPersistOrder: () -> Unit
    ) {
        // Only up and down drags are allowed, and the swipe directions are 0, so swiping is
        // disabled.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.bindingAdapterPosition
                val to = target.bindingAdapterPosition
                // A holder without a bound position reports NO_POSITION, so the move is refused
                // instead of swapping at index -1.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                    return false
                }
                val updated = getTracks().toMutableList()
                Collections.swap(updated, from, to)
                setTracks(updated)
                getAdapter()?.updateTracks(updated)
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

            // Persist once the drag gesture has finished
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                onPersistOrder()
            }
        }).attachToRecyclerView(list)
    }
}
