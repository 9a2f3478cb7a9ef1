/*
 * Shows a ranked movie list: each row has a rank number, title, optional year and poster. A click
 * passes the row's movie to `onMovieClick`. Diff identity combines movie id and rank, so a movie
 * that changes rank is treated as a removal plus an insertion, not as a move.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView

class Top10Adapter : ListAdapter<Top10Item, Top10Adapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<Top10Item>() {
            // Both fields must match, e.g. movie 42 going from rank 3 to rank 1 counts as a
            // different item.
            override fun areItemsTheSame(a: Top10Item, b: Top10Item): Boolean =
                a.movie.id == b.movie.id && a.rank == b.rank

            // Full data-class equality, so any change to the movie's fields rebinds the row.
            override fun areContentsTheSame(a: Top10Item, b: Top10Item): Boolean =
                a == b
        }
    }

    var onMovieClick: ((Movie) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_top10, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val rank: MaterialTextView = itemView.findViewById(R.id.top10_rank)
        private val poster: ImageView = itemView.findViewById(R.id.top10_poster)
        private val title: TextView = itemView.findViewById(R.id.top10_title)
        private val year: TextView = itemView.findViewById(R.id.top10_year)

        init {
            itemView.setOnClickListener {
                // Read at click time because the holder is recycled; `NO_POSITION` means the row
                // is being removed or laid out, and the click is ignored.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onMovieClick?.invoke(getItem(pos).movie)
                }
            }
        }

        fun bind(item: Top10Item) {
            rank.text = item.rank.toString()
            val m = item.movie
            title.text = m.title
            // Both branches set visibility, so a recycled row never shows the year of an earlier
            // movie.
            if (m.year != null) {
                year.visibility = View.VISIBLE
                year.text = m.year.toString()
            } else {
                year.visibility = View.GONE
            }
            // Uses the same `CARD` poster slot as the streaming cards.
            poster.loadMoviePoster(item.movie.id, PosterSlot.CARD)
        }
    }
}
