/*
 * Holds the request rows and binds each one to a row with a title, a requester line and two action
 * buttons. The activity pushes complete lists through submitList and sets the two callbacks. Each
 * button forwards its bound item to the matching callback.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

class AdminRequestsAdapter : RecyclerView.Adapter<AdminRequestsAdapter.VH>() {

    /**
     * Private copy of the rows, so later changes to the caller's list do not reach the adapter.
     */
    private val items = mutableListOf<AdminMovieRequest>()
    var onMarkAdded: ((AdminMovieRequest) -> Unit)? = null
    var onMarkUnavailable: ((AdminMovieRequest) -> Unit)? = null

    fun submitList(list: List<AdminMovieRequest>) {
        items.clear()
        items.addAll(list)
        // Whole-list refresh with no diffing, so every visible row rebinds.
        notifyDataSetChanged()
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.admin_request_title)
        private val sub: TextView = itemView.findViewById(R.id.admin_request_sub)
        private val added: MaterialButton = itemView.findViewById(R.id.admin_request_added)
        private val unavailable: MaterialButton = itemView.findViewById(R.id.admin_request_unavailable)

        fun bind(item: AdminMovieRequest) {
            // A missing year shows as a dash, for example "Title (-)".
            title.text = "${item.title} (${item.year?.toString() ?: "-"})"
            sub.text = "Door: ${item.username} • ${item.status} • ${item.createdAt ?: "-"}"
            // Action buttons are only offered for requests that are still open
            val isOpen = item.status == "open"
            added.visibility = if (isOpen) View.VISIBLE else View.GONE
            unavailable.visibility = if (isOpen) View.VISIBLE else View.GONE
            // The listeners are set again on every bind, so a recycled holder always reports its
            // current item. If no callback is set, a tap does nothing.
            added.setOnClickListener { onMarkAdded?.invoke(item) }
            unavailable.setOnClickListener { onMarkUnavailable?.invoke(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_request, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
}
