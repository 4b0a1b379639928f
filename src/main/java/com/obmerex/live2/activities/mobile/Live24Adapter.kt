/*
 * Shows a list of Movie objects as channel titles, and starts PlaybackActivity with the tapped
 * Movie under the "Movie" extra.
 */
package com.obmerex.live2.activities.mobile

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obmerex.live2.R
import com.obmerex.live2.player.Movie
import com.obmerex.live2.player.PlaybackActivity

/**
 * Positions index straight into the given list, which is kept as passed in.
 */
class Live24Adapter(private val list: List<Movie>, private val context: Context) : RecyclerView.Adapter<Live24Adapter.ChannelViewHolder>() {

    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Looked up once per holder, so binding does not repeat findViewById.
         */
        val tvChannel: TextView = itemView.findViewById(R.id.tvChannel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_24hour, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val m = list[position]

        holder.tvChannel.text = m.title

        // The listener is replaced on every bind, so a recycled row opens the Movie now at its
        // position.
        holder.itemView.setOnClickListener {
            val i = Intent(context, PlaybackActivity::class.java)
            i.putExtra("Movie", m)
            context.startActivity(i)
        }
    }

    /**
     * Matches the list size, so every position passed to onBindViewHolder is a valid index.
     */
    override fun getItemCount(): Int = list.size
}
