/*
 * Builds a Leanback browse screen with a single row of channel cards. Once the activity is created
 * it sets the title, hides the header panel and applies the brand colour. Then setupRows fills one
 * ListRow with fixed channel names, which ChannelCardPresenter renders.
 */
package com.obmerex.live2.player2

import android.os.Bundle

import androidx.core.content.ContextCompat
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter

class ChannelFragment   : BrowseSupportFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        title = "TV Channel"
        headersState = HEADERS_HIDDEN
        isHeadersTransitionOnBackEnabled = true
        brandColor = ContextCompat.getColor(requireContext(), android.R.color.holo_blue_dark)
        setupRows()
    }

    private fun setupRows() {
        // The outer adapter holds rows, and each ListRow carries its own item adapter. Its
        // presenter, ChannelCardPresenter, turns each string into a card.
        val rowsAdapter = ArrayObjectAdapter(ListRowPresenter())
        val channelList = listOf("SGTV", "MetroTV", "NET TV", "RCTI", "Kompas TV")
        val listRowAdapter = ArrayObjectAdapter(ChannelCardPresenter())
        for (channel in channelList) {
            listRowAdapter.add(channel)
        }
        // Header id 0 and this title only appear in the header panel, which starts hidden.
        val header = HeaderItem(0, "Channel List")
        rowsAdapter.add(ListRow(header, listRowAdapter))
        adapter = rowsAdapter
    }
}
