/*
 * Shows LiveStream items in a RecyclerView through ListAdapter, diffing rows by id and comparing
 * contents by full data equality. A tap on a row or on its watch button passes that row's stream
 * to onStreamClick.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton

class LiveStreamsAdapter : ListAdapter<LiveStream, LiveStreamsAdapter.VH>(DIFF) {

    /**
     * Read at click time, so it can be set after holders exist. While it is null, taps do nothing.
     */
    var onStreamClick: ((LiveStream) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_live_stream, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Inner so that click handlers can reach getItem and onStreamClick.
     */
    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.live_title)
        private val subtitle: TextView = itemView.findViewById(R.id.live_subtitle)
        private val watchButton: MaterialButton = itemView.findViewById(R.id.live_watch_button)

        init {
            itemView.setOnClickListener {
                // The position is looked up at click time because rows shift after list updates.
                // NO_POSITION appears while a row is being removed, and such a click is dropped.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onStreamClick?.invoke(getItem(pos))
                }
            }
            // Mirrors the row handler, so both paths report the same stream.
            watchButton.setOnClickListener {
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onStreamClick?.invoke(getItem(pos))
                }
            }
        }

        fun bind(s: LiveStream) {
            title.text = s.title
            // Set again on every bind because holders are recycled.
            subtitle.visibility = View.VISIBLE
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<LiveStream>() {
            // A matching id marks the same row, so changed contents update it in place.
            override fun areItemsTheSame(a: LiveStream, b: LiveStream) = a.id == b.id
            // Data class equality compares all four fields.
            override fun areContentsTheSame(a: LiveStream, b: LiveStream) = a == b
        }
    }
}
