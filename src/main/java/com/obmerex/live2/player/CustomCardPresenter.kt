/*
 * Leanback presenter that inflates a focusable card from the layout given to the constructor.
 * Binding fills the card's title, studio and start-date text from a Movie and loads the card image
 * through Glide. Unbinding clears that Glide target, so a recycled card neither keeps nor later
 * receives the old image. CustomCardPresenterLive only swaps the layout.
 */
package com.obmerex.live2.player

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import com.obmerex.live2.R

/**
 * Movie card: image, title, studio (league or mode) and start date.
 */
open class CustomCardPresenter(private val layoutId: Int = R.layout.custom_card_tv) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        // Both flags are set so the card can take focus under D-pad and touch navigation alike.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Any item that is not a Movie throws ClassCastException here, so rows using this
        // presenter must hold only Movie objects.
        val movie = item as Movie
        val view = viewHolder.view
        view.findViewById<TextView>(R.id.card_title).text = movie.title
        view.findViewById<TextView>(R.id.card_description).text = movie.studio
        view.findViewById<TextView>(R.id.card_start_date).text = movie.startDate ?: ""
        // The load is tied to the view's context, and a failed load shows default_background
        // instead of an empty card.
        Glide.with(view.context)
            .load(movie.cardImageUrl)
            .error(R.drawable.default_background)
            .into(view.findViewById<ImageView>(R.id.card_image))
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Clearing cancels a pending load and drops the image.
        Glide.with(viewHolder.view.context).clear(viewHolder.view.findViewById<ImageView>(R.id.card_image))
    }
}
