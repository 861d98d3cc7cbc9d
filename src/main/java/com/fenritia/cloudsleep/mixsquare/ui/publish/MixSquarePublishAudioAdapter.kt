/*
 * Drives the recipe sheet's sound grid. Each AudioRowItem snapshots one sound's selection, lock
 * and preview progress. submit diffs a new list against currentItems and applies the changes, and
 * onBindViewHolder binds each row into a MixSquarePublishAudioItemView tile built in code. Taps
 * only pass the row's bean out to the two callbacks; the adapter changes no selection itself, so
 * the grid updates only when a new list is submitted.
 */
package com.fenritia.cloudsleep.mixsquare.ui.publish

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.mixsquare.publish.MixSquarePublishPreviewPhase
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.models.AudioKey

/** A row of a sound list, keyed by its sound. */
interface AudioListItem {
    /**
     * Lets code take the sound out of a row without knowing the row's concrete type.
     */
    val item: AudioItemBean
}

/** A sound of the recipe sheet's grid: chosen, locked, and its preview. */
data class AudioRowItem(
    val bean: AudioItemBean,
    val isSelected: Boolean,
    val isLocked: Boolean,
    val previewPhase: MixSquarePublishPreviewPhase,
    val previewPosition: Long,
    val previewDuration: Long,
) : AudioListItem {
    override val item: AudioItemBean get() = bean
}

/** The recipe sheet's sound grid: a tap picks the sound, its play button previews it. */
class MixSquarePublishAudioAdapter(
    private val onAudioClick: (AudioItemBean) -> Unit,
    private val onPreviewClick: (AudioItemBean) -> Unit,
) : RecyclerView.Adapter<MixSquarePublishAudioAdapter.Holder>() {
    var currentItems: List<AudioRowItem> = emptyList()
    var currentActiveKey: AudioKey? = null

    fun submit(items: List<AudioRowItem>) {
        // The diff is computed synchronously on the calling thread, and currentItems is replaced
        // before dispatch, so getItemCount already reports the new size while the notifications
        // run.
        val result = DiffUtil.calculateDiff(MixSquareDiffCallback(items, currentItems))
        currentItems = items
        result.dispatchUpdatesTo(this)
    }

    override fun getItemCount() = currentItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(MixSquarePublishAudioItemView(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val row = currentItems[position]
        holder.view.bind(row)
        // The listeners are set again on each bind, so they capture the row bound now rather than
        // one this holder showed earlier.
        holder.view.root.setOnClickListener { onAudioClick(row.bean) }
        holder.view.previewButton.setOnClickListener { onPreviewClick(row.bean) }
    }

    class Holder(val view: MixSquarePublishAudioItemView) : RecyclerView.ViewHolder(view.root)
}

/** One sound tile: its name (marked when chosen or locked) and a preview button. */
class MixSquarePublishAudioItemView(parent: ViewGroup) {
    private val density = parent.resources.displayMetrics.density
    val nameText = TextView(parent.context).apply { textSize = 12f; gravity = Gravity.CENTER; maxLines = 2 }
    val previewButton = TextView(parent.context).apply { textSize = 11f; gravity = Gravity.CENTER }
    val root = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // Each tile is 84dp tall, with the name above a 28dp preview button.
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (84 * density).toInt())
        addView(nameText, LinearLayout.LayoutParams(-1, -2))
        addView(previewButton, LinearLayout.LayoutParams(-1, (28 * density).toInt()))
    }

    fun bind(row: AudioRowItem) {
        val context = root.context
        // A locked sound shows its name inside the locked format string.
        nameText.text = if (row.isLocked) context.getString(R.string.mix_square_publish_audio_locked_name, row.bean.name) else row.bean.name
        root.isSelected = row.isSelected
        root.setBackgroundResource(if (row.isSelected) R.drawable.bg_mix_publish_cover_option_active else R.drawable.bg_mix_publish_option)
        nameText.setTextColor(context.getColor(if (row.isSelected) R.color.music_text_primary else R.color.music_text_secondary))
        // Remaining seconds are rounded up: a duration of 10000 at position 8200 leaves 1800ms,
        // plus 999 makes 2799, which gives 2; a position past the duration gives 0.
        val remaining = ((row.previewDuration - row.previewPosition).coerceAtLeast(0L) + 999L) / 1000L
        // Any phase other than preparing or playing shows the plain preview label.
        previewButton.text = when (row.previewPhase) {
            MixSquarePublishPreviewPhase.PREPARING -> context.getString(R.string.mix_square_publish_preview_preparing)
            MixSquarePublishPreviewPhase.PLAYING -> context.getString(R.string.mix_square_publish_recipe_preview_playing, remaining)
            else -> context.getString(R.string.mix_square_publish_audio_preview)
        }
        previewButton.setTextColor(context.getColor(R.color.rainly_yellow))
    }
}
