/*
 * Renders a JSON array of categories as a RecyclerView list where every row holds hand-built
 * league views, and inside each league its broadcast views. Only categories are recycled rows:
 * leagues come from each category's "leagues" array and broadcasts from each league's "broadcasts"
 * array. Each broadcast row shows its parsed start day and time with the match title. Tapping a
 * broadcast row opens PlaybackActivity with a Movie built from that broadcast.
 */
package com.obmerex.live2.activities.mobile

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.obmerex.live2.databinding.ItemLevel1Binding
import com.obmerex.live2.databinding.ItemLevel2Binding
import com.obmerex.live2.databinding.ItemLevel3Binding
import com.obmerex.live2.player.Movie
import com.obmerex.live2.player.PlaybackActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray

class InPlayAdapter(
    private val jsonArray: JSONArray,
    private val context: Context
) : RecyclerView.Adapter<InPlayAdapter.Level1ViewHolder>() {

    inner class Level1ViewHolder(val binding: ItemLevel1Binding) :
        RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Level1ViewHolder {
        val binding = ItemLevel1Binding.inflate(LayoutInflater.from(parent.context), parent, false)
        return Level1ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: Level1ViewHolder, position: Int) {
        val level1Object = jsonArray.getJSONObject(position)
        val level1Title = level1Object.optString("types")
        val level2Array = level1Object.optJSONArray("leagues")

        holder.binding.tvLevel1.text = level1Title
        // A recycled holder still carries the league views of the row it showed before, so they
        // are cleared first; without this, leagues would pile up as the list scrolls.
        holder.binding.llLevel1.removeAllViews()

        for (i in 0 until level2Array.length()) {
            val level2Object = level2Array.getJSONObject(i)
            // Inflated without a parent, and attached to llLevel1 only once all its broadcast rows
            // are added.
            val level2Binding = ItemLevel2Binding.inflate(LayoutInflater.from(context))

            level2Binding.tvLevel2.text = level2Object.optString("league")

            val level3Array = level2Object.optJSONArray("broadcasts")

            for (j in 0 until level3Array.length()) {
                val level3Object = level3Array.getJSONObject(j)

                // Original date string
                val originalDate = level3Object.getString("match_datetime")

                // All three formats use the device locale, so the month name from "dd MMM" follows
                // the user's language.
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val dateFormat = SimpleDateFormat("dd MMM", Locale.getDefault())
                val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())

                // Parse the date string
                val date = inputFormat.parse(originalDate)

                val level3Binding = ItemLevel3Binding.inflate(LayoutInflater.from(context))
                // If parse yields null, the current time is shown instead.
                level3Binding.tvLevel3Date.text = dateFormat.format(date?:Date())
                level3Binding.tvLevel3Time.text = timeFormat.format(date?:Date())
                level3Binding.tvLevel3Match.text = level3Object.optString("match_title")

                // Only the fields a broadcast carries are filled; the click listener below
                // captures this instance.
                val m = Movie(
                    level3Object.optLong("broadcast_id"),
                    level3Object.optLong("channel"),
                    level3Object.optString("mode"),
                    level3Object.optString("match_title"),
                    null,
                    null,
                    level3Object.optString("icon"),
                    level3Object.optString("stream"),
                    null,
                    null,
                    level3Object.optString("match_datetime"),
                    null
                )

                level3Binding.root.setOnClickListener {
                    val i = Intent(context, PlaybackActivity::class.java)
                    i.putExtra("Movie", m)
                    context.startActivity(i)
                }

                level2Binding.llLevel2.addView(level3Binding.root)
            }

            holder.binding.llLevel1.addView(level2Binding.root)
        }
    }

    /**
     * Counts categories only; leagues and broadcasts live inside a row and add no list positions.
     */
    override fun getItemCount(): Int = jsonArray.length()
}
