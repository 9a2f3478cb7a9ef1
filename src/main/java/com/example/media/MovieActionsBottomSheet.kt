package com.example.media

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import java.util.Locale

/**
 * Shows one movie (poster, title, year/genre/rating, description) with a Play button; a movie that
 * cannot stream shows the unavailable text instead of the button.
 */
class MovieActionsBottomSheet : BottomSheetDialogFragment() {

    override fun getTheme(): Int = R.style.Theme_Media_BottomSheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.bottom_sheet_movie_actions, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val movie = movieFrom(requireArguments())

        view.findViewById<ImageView>(R.id.sheet_poster).loadMoviePoster(movie.id, PosterSlot.SHEET)
        view.findViewById<TextView>(R.id.sheet_title).text = movie.title

        val meta = listOfNotNull(
            movie.year?.toString(),
            movie.genre?.takeIf { it.isNotBlank() }?.let { movie.genreTags().joinToString(", ") },
            movie.rating?.takeIf { !it.isNaN() }?.let { String.format(Locale.US, "%.1f", it) },
        ).joinToString(" · ")
        val metaView = view.findViewById<TextView>(R.id.sheet_meta)
        metaView.text = meta
        metaView.visibility = if (meta.isEmpty()) View.GONE else View.VISIBLE

        val descriptionView = view.findViewById<TextView>(R.id.sheet_description)
        descriptionView.text = movie.description.orEmpty()
        descriptionView.visibility = if (movie.description.isNullOrBlank()) View.GONE else View.VISIBLE

        val play = view.findViewById<MaterialButton>(R.id.sheet_btn_play)
        val unavailable = view.findViewById<TextView>(R.id.sheet_unavailable)
        if (!movie.canStream()) {
            play.visibility = View.GONE
            unavailable.visibility = View.VISIBLE
            return
        }
        unavailable.visibility = View.GONE
        play.visibility = View.VISIBLE
        play.setOnClickListener {
            PlayerActivity.start(
                requireContext(),
                movie.title,
                PosterUrls.hlsStreamEntryUrl(movie.id, AuthRepository.sessionId()),
                movie.id,
                movie.hasSubtitle,
            )
            dismiss()
        }
    }

    companion object {
        private const val ARG_ID = "id"
        private const val ARG_TITLE = "title"
        private const val ARG_YEAR = "year"
        private const val ARG_GENRE = "genre"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_POSTER_URL = "poster_url"
        private const val ARG_RATING = "rating"
        private const val ARG_HLS_PATH = "hls_path"
        private const val ARG_CONVERSION_STATUS = "conversion_status"
        private const val ARG_HAS_SUBTITLE = "has_subtitle"
        private const val ARG_KIDS_MOVIE = "kids_movie"

        /** The movie's fields travel in the arguments so the sheet survives being recreated. */
        fun newInstance(movie: Movie): MovieActionsBottomSheet =
            MovieActionsBottomSheet().apply {
                arguments = Bundle().apply {
                    putInt(ARG_ID, movie.id)
                    putString(ARG_TITLE, movie.title)
                    movie.year?.let { putInt(ARG_YEAR, it) }
                    putString(ARG_GENRE, movie.genre)
                    putString(ARG_DESCRIPTION, movie.description)
                    putString(ARG_POSTER_URL, movie.posterUrl)
                    movie.rating?.let { putDouble(ARG_RATING, it) }
                    putString(ARG_HLS_PATH, movie.hlsPath)
                    putString(ARG_CONVERSION_STATUS, movie.conversionStatus)
                    putBoolean(ARG_HAS_SUBTITLE, movie.hasSubtitle)
                    putBoolean(ARG_KIDS_MOVIE, movie.isKidsMovie)
                }
            }

        private fun movieFrom(args: Bundle): Movie =
            Movie(
                id = args.getInt(ARG_ID),
                title = args.getString(ARG_TITLE).orEmpty(),
                year = if (args.containsKey(ARG_YEAR)) args.getInt(ARG_YEAR) else null,
                genre = args.getString(ARG_GENRE),
                description = args.getString(ARG_DESCRIPTION),
                posterUrl = args.getString(ARG_POSTER_URL),
                rating = if (args.containsKey(ARG_RATING)) args.getDouble(ARG_RATING) else null,
                hlsPath = args.getString(ARG_HLS_PATH),
                conversionStatus = args.getString(ARG_CONVERSION_STATUS),
                hasSubtitle = args.getBoolean(ARG_HAS_SUBTITLE),
                isKidsMovie = args.getBoolean(ARG_KIDS_MOVIE),
            )
    }
}
