/*
 * Shows `StreamingCardItem` values as cards in a `RecyclerView`. A submitted list is diffed by
 * movie id. Each card shows a title, an optional year, a poster, an optional one-decimal rating
 * and an optional watch-progress row. A click looks up the item at the holder's current position
 * and passes its movie to `onMovieClick`, which the caller sets.
 */
package com.example.media

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class StreamingCardAdapter : ListAdapter<StreamingCardItem, StreamingCardAdapter.VH>(DIFF) {

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<StreamingCardItem>() {
            // Identity is the movie id alone, so a new progress fraction for the same movie
            // updates that row in place instead of removing and reinserting it.
            override fun areItemsTheSame(a: StreamingCardItem, b: StreamingCardItem): Boolean =
                a.movie.id == b.movie.id

            // Checks the whole movie plus the progress fraction; when both match, the row is not
            // rebound.
            override fun areContentsTheSame(a: StreamingCardItem, b: StreamingCardItem): Boolean =
                a.movie == b.movie && a.watchProgressFraction == b.watchProgressFraction
        }
    }

    /**
     * Read on every click, so it can be set or replaced after the views exist; while it is null,
     * clicks do nothing.
     */
    var onMovieClick: ((Movie) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_streaming_card, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(getItem(position))
    }

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val poster: ImageView = itemView.findViewById(R.id.card_poster)
        private val title: TextView = itemView.findViewById(R.id.card_title)
        private val year: TextView = itemView.findViewById(R.id.card_year)
        private val rating: TextView = itemView.findViewById(R.id.card_rating)
        private val ratingRow: LinearLayout = itemView.findViewById(R.id.card_rating_row)
        private val progressRow: LinearLayout = itemView.findViewById(R.id.card_progress_row)
        private val watchProgress: ProgressBar = itemView.findViewById(R.id.card_watch_progress)
        private val watchPercent: TextView = itemView.findViewById(R.id.card_watch_percent)

        init {
            itemView.setOnClickListener {
                // The position is read when the click happens, not saved in `bind`, because
                // holders are reused; `NO_POSITION`, for example during a removal, skips the
                // click.
                val pos = bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onMovieClick?.invoke(getItem(pos).movie)
                }
            }
        }

        fun bind(item: StreamingCardItem) {
            val movie = item.movie
            title.text = movie.title

            // Every branch here and below sets visibility explicitly, since a recycled view keeps
            // whatever the previous item left.
            if (movie.year != null) {
                year.visibility = View.VISIBLE
                year.text = movie.year.toString()
            } else {
                year.visibility = View.GONE
            }

            poster.loadMoviePoster(movie.id, PosterSlot.CARD)

            val r = movie.rating
            if (r != null && !r.isNaN()) {
                ratingRow.visibility = View.VISIBLE
                // `Locale.US` fixes the decimal separator as a point, and one decimal rounds, so
                // 7.46 shows as "7.5".
                rating.text = String.format(Locale.US, "%.1f", r)
            } else {
                ratingRow.visibility = View.GONE
            }

            val p = item.watchProgressFraction
            // A zero, negative or NaN fraction hides the row just as null does.
            if (p != null && p > 0f && !p.isNaN()) {
                progressRow.visibility = View.VISIBLE
                // Truncates and then caps at 99, so 0.996 and even 1f show "99%", while 0.005
                // shows "0%" with the row still visible.
                val percent = (p * 100f).toInt().coerceIn(0, 99)
                watchPercent.text = String.format(Locale.getDefault(), "%d%%", percent)
                // Scales to the bar's own max: with max 1000 and p = 0.425 the progress is 425,
                // and fractions above 1 are clamped to max.
                watchProgress.progress = (p * watchProgress.max).toInt().coerceIn(0, watchProgress.max)
            } else {
                progressRow.visibility = View.GONE
            }
        }
    }
}
