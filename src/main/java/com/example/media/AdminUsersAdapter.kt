/*
 * Shows AdminUser entries in a RecyclerView, with one inflated row per user containing a title, a
 * two-line summary, and edit and delete buttons. The list is replaced wholesale through
 * submitList. Button clicks are handed to the onEdit and onDelete callbacks that the owner sets.
 */
package com.example.media

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

class AdminUsersAdapter : RecyclerView.Adapter<AdminUsersAdapter.VH>() {
    /**
     * Read when a button is clicked, not when the row is bound, so setting it later still works;
     * while it is null, clicks do nothing.
     */
    var onEdit: ((AdminUser) -> Unit)? = null
    var onDelete: ((AdminUser) -> Unit)? = null

    private val items = mutableListOf<AdminUser>()

    @SuppressLint("NotifyDataSetChanged")
    fun submitList(list: List<AdminUser>) {
        // The elements are copied into the adapter's own list, then every row is redrawn.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_admin_user, parent, false)
        return VH(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: TextView = itemView.findViewById(R.id.admin_user_title)
        private val sub: TextView = itemView.findViewById(R.id.admin_user_sub)
        private val btnEdit: MaterialButton = itemView.findViewById(R.id.admin_user_edit)
        private val btnDelete: MaterialButton = itemView.findViewById(R.id.admin_user_delete)

        fun bind(user: AdminUser) {
            // For example, username "u1" with id 7 gives the title "u1  (#7)".
            title.text = "${user.username}  (#${user.id})"
            val role = if (user.isAdmin) "admin" else "gebruiker"
            val vpn = if (user.hasVpn) "VPN: ja" else "VPN: nee"
            // A null or blank last login, and a blank email on the next line, fall back to fixed
            // placeholder text.
            val last = user.lastLogin?.takeIf { it.isNotBlank() } ?: "onbekend"
            sub.text = "${user.email.ifBlank { "-" }}\n$role • $vpn • laatste login: $last"

            // Set again on every bind because holders are recycled, so each click reports the user
            // that row now shows.
            btnEdit.setOnClickListener { onEdit?.invoke(user) }
            btnDelete.setOnClickListener { onDelete?.invoke(user) }
        }
    }
}
