/*
 * Turns leaderboard entries into rows built in code without a layout file; each row is a
 * horizontal LinearLayout of rank, name and time. LeaderboardStyles picks the name's text size
 * from its length and place, and the adapter applies that size at bind time. submit replaces the
 * whole list and redraws every row.
 */
package com.fenritia.cloudsleep.leaderboard

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** Text sizes and labels of the leaderboard. */
class LeaderboardStyles(context: Context) {
    val meta = Meta(concealBottom = "暂未上榜", rankedLabel = "已上榜")

    class Meta(val concealBottom: String, val rankedLabel: String)

    /** A long name gets a smaller size so that it fits its row or card. */
    fun userNameSize(name: String, scene: LeaderboardDisplayScene, compact: Boolean, hero: Boolean): Float {
        val base = if (scene == LeaderboardDisplayScene.CURRENT || hero) 16f else 14f
        // Example: a LIST row with rank 5 and an 11-character name gets 14 − 2 = 12sp. Rank 2 with
        // a 4-character name counts as hero and gets 16sp.
        return if (compact || name.length > 10) base - 2f else base
    }
}

/** The rows of the board: rank, name and listening time. */
class LeaderboardAdapter(private val styles: LeaderboardStyles) : RecyclerView.Adapter<LeaderboardAdapter.Holder>() {
    private var items: List<LeaderboardEntry> = emptyList()

    class Holder(val row: LinearLayout, val rank: TextView, val name: TextView, val time: TextView) :
        RecyclerView.ViewHolder(row)

    fun submit(list: List<LeaderboardEntry>) {
        items = list
        // The list is replaced without diffing, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        // 12dp converted to pixels. It is used for the row padding and, tripled, for the 36dp
        // minimum width of the rank column.
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        fun text(weight: Float) = TextView(context).apply {
            setTextColor(Color.WHITE)
            // A positive weight gets width 0, so the LinearLayout shares out the space left over.
            // Only the name has weight 1, so it takes what rank and time leave, and a long name
            // cannot push the time off the row.
            layoutParams = LinearLayout.LayoutParams(if (weight > 0) 0 else ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, weight)
        }
        val rank = text(0f).apply { minWidth = pad * 3 }
        val name = text(1f)
        val time = text(0f)
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, pad, pad, pad)
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(rank)
            addView(name)
            addView(time)
        }
        return Holder(row, rank, name, time)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.rank.text = item.rank.toString()
        holder.name.text = item.name
        holder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP,
            styles.userNameSize(item.name, LeaderboardDisplayScene.LIST, false, item.rank <= 3))
        // Counts whole minutes and drops the leftover seconds. For example, 3725s gives 62
        // minutes, shown as 1小时2分钟, and 59s shows 0分钟.
        val minutes = item.totalSeconds / 60
        holder.time.text = if (minutes >= 60) "${minutes / 60}小时${minutes % 60}分钟" else "${minutes}分钟"
    }
}
