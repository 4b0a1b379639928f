/*
 * Shows each Leanback row item as a plain TextView card holding the item's toString() text;
 * onCreateViewHolder builds the view once and onBindViewHolder only swaps in new text.
 */
package com.obmerex.live2.player2

import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.Presenter

class ChannelCardPresenter  : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view = TextView(parent.context)
        // These sizes are raw pixels, so cards look smaller on denser screens.
        view.layoutParams = ViewGroup.LayoutParams(300, 200)
        view.setPadding(10, 10, 10, 10)
        view.textSize = 20f
        return ViewHolder(view)
    }
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val view = viewHolder.view as TextView
        val channelName = item.toString()
        view.text = channelName
    }
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {

    }
}
