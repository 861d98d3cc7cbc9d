/*
 * Shows two kinds of rows in one list: the outbox's upload tasks first, then the account's audios,
 * where [assets] and [items] are read at the same index. Each row is built in code, with the name
 * on the left and a status on the right. Binding picks the row's kind by its position and sets
 * that kind's click handlers. An audio's status comes from [loadingIds], which setLoading changes,
 * and from [playing].
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetDto
import com.fenritia.cloudsleep.useraudio.data.remote.UserAudioAssetStatus
import outbox.OutboxStates
import uikit.dpToPx
import uikit.roundedBackground
import useraudiostore.UploadTask

/**
 * The account's uploads still in the outbox (progress, waiting, failed), then its audios (name and
 * state; a tap plays, a long press offers rename and delete).
 */
class UserAudioListAdapter(
    private val onUploadClick: (UploadTask) -> Unit,
    private val onAudioClick: (UserAudioAssetDto, AudioItemBean) -> Unit,
    private val onAudioLongClick: (UserAudioAssetDto, AudioItemBean) -> Unit,
) : RecyclerView.Adapter<UserAudioListAdapter.Holder>() {
    /**
     * Assigning these lists or [playing] does not redraw; the caller notifies. [items] must line
     * up with [assets] index for index.
     */
    var uploads: List<UploadTask> = emptyList()
    var assets: List<UserAudioAssetDto> = emptyList()
    var items: List<AudioItemBean> = emptyList()
    /**
     * Track ids in the form trackId gives, matched against each audio row's item.
     */
    var playing: Set<String> = emptySet()
    private val loadingIds = mutableSetOf<Int>()

    @SuppressLint("NotifyDataSetChanged")
    fun setLoading(audioId: Int, loading: Boolean) {
        // add and remove report whether the set changed, so a repeated call does nothing and only
        // a real change redraws every row.
        if (if (loading) loadingIds.add(audioId) else loadingIds.remove(audioId)) notifyDataSetChanged()
    }

    override fun getItemCount() = uploads.size + assets.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val name = TextView(context).apply { textSize = 15f; setTextColor(Color.WHITE); maxLines = 1 }
        val status = TextView(context).apply { textSize = 12f; setTextColor(0xb8e8effa.toInt()); gravity = Gravity.END }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(context.dpToPx(16), 0, context.dpToPx(16), 0)
            background = context.roundedBackground(14)
            addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dpToPx(56)).apply {
                topMargin = context.dpToPx(8)
            }
        }
        return Holder(row, name, status)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val context = holder.itemView.context
        // Holders are reused, so an upload row must drop any long press that an audio row set on
        // the same view.
        holder.itemView.setOnLongClickListener(null)
        if (position < uploads.size) {
            val task = uploads[position]
            holder.name.text = task.requestedName
            holder.status.text = when (task.state) {
                OutboxStates.QUEUED -> context.getString(R.string.upload_waiting)
                OutboxStates.UPLOADING -> "${percentOf(task)}%"
                OutboxStates.FAILED -> context.getString(R.string.user_audio_upload_failed_tap_retry)
                else -> context.getString(R.string.uploaded)
            }
            holder.itemView.setOnClickListener { onUploadClick(task) }
            return
        }
        // Positions past the uploads index the audios: with 2 uploads, position 5 reads assets[3]
        // and items[3]. With no item at that index, the row keeps what it showed before.
        val asset = assets[position - uploads.size]
        val item = items.getOrNull(position - uploads.size) ?: return
        holder.name.text = asset.name
        holder.status.text = when {
            // Checked in this order: a row that is both loading and playing shows loading, and the
            // server's FAILED or DELETING shows only when neither applies.
            item.audioId in loadingIds -> context.getString(R.string.user_audio_loading)
            item.trackId() in playing -> context.getString(R.string.user_audio_playing)
            asset.status == UserAudioAssetStatus.FAILED -> context.getString(R.string.user_audio_status_failed)
            asset.status == UserAudioAssetStatus.DELETING -> context.getString(R.string.user_audio_status_deleting)
            else -> ""
        }
        holder.itemView.setOnClickListener { onAudioClick(asset, item) }
        holder.itemView.setOnLongClickListener { onAudioLongClick(asset, item); true }
    }

    class Holder(view: LinearLayout, val name: TextView, val status: TextView) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * The whole percent of the file sent, capped at 99 so an uploading row never reads 100%.
         * For example, 5,000,000 of 20,000,000 bytes gives 25, and a size of zero or less gives 0.
         */
        fun percentOf(task: UploadTask) =
            if (task.sourceSizeBytes <= 0) 0 else (task.uploadedBytes * 100 / task.sourceSizeBytes).toInt().coerceIn(0, 99)
    }
}
