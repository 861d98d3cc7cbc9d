/*
 * Adapter for a list that holds at most one upload entry row, whose status comes from public
 * fields that the caller sets before notifying the adapter. The single holder swaps the play
 * button's content for an audio player view. Animation is switched only on holders that are
 * attached to the window: attaching a holder applies the current setting, and detaching it turns
 * animation off.
 */
package com.fenritia.cloudsleep.useraudio.ui

import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ItemAudioPlayBinding
import uikit.dpToPx

class UserAudioUploadEntryAdapter(
    private val onClick: () -> Unit,
) : RecyclerView.Adapter<UserAudioUploadEntryAdapter.Holder>() {

    /**
     * Only attached holders are kept here, so setAnimationsEnabled reaches visible rows and does
     * not hold detached ones.
     */
    private val attachedHolders = mutableSetOf<Holder>()
    /**
     * These fields are not observed; a bound row only changes after the caller notifies the
     * adapter.
     */
    var hasEntry = false
    var isPending = false
    var isLocked = false
    var progressPercent = 0
    private var animationsEnabled = false

    init {
        setHasStableIds(true)
    }

    fun setAnimationsEnabled(enabled: Boolean) {
        animationsEnabled = enabled
        attachedHolders.forEach { holder -> holder.setAnimationEnabled(enabled) }
    }

    /**
     * One row when hasEntry is true, otherwise the list is empty.
     */
    override fun getItemCount(): Int = if (hasEntry) 1 else 0
    /**
     * A constant id is unique because there is never more than one item.
     */
    override fun getItemId(position: Int): Long = 0L

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(ItemAudioPlayBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.render(
            isPending = isPending,
            isLocked = isLocked,
            progressPercent = progressPercent,
            onClick = onClick,
        )
    }

    override fun onViewAttachedToWindow(holder: Holder) {
        super.onViewAttachedToWindow(holder)
        attachedHolders += holder
        // A newly attached row picks up whatever setting was last chosen while it was detached.
        holder.setAnimationEnabled(animationsEnabled)
    }

    override fun onViewDetachedFromWindow(holder: Holder) {
        attachedHolders -= holder
        // Detached rows stop animating whatever the adapter flag says.
        holder.setAnimationEnabled(false)
        super.onViewDetachedFromWindow(holder)
    }

    class Holder(
        val binding: ItemAudioPlayBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        val player = AudioPlayerView(binding.root.context)

        init {
            // The first child of the play button is hidden, and the player view then fills the
            // button.
            binding.btnMusicPlay.getChildAt(0).visibility = View.GONE
            binding.btnMusicPlay.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0x16FFFFFF)
            }
            // -1 is MATCH_PARENT for both width and height.
            binding.btnMusicPlay.addView(player, FrameLayout.LayoutParams(-1, -1))
            binding.ivAudioState.apply {
                layoutParams = layoutParams.apply {
                    val size = binding.root.context.dpToPx(26)
                    width = size
                    height = size
                }
            }
        }

        fun render(
            isPending: Boolean,
            isLocked: Boolean,
            progressPercent: Int,
            onClick: () -> Unit,
        ) {
            binding.ivAudioState.setImageResource(R.drawable.ic_audio_pause)
            // Locked rows keep the icon's space but hide it, and show the spinner instead.
            binding.ivAudioState.visibility = if (isLocked) View.INVISIBLE else View.VISIBLE
            binding.ivAudioState.alpha = 1f
            binding.spinner.visibility = if (isLocked) View.VISIBLE else View.GONE
            binding.tvArtist.text = when {
                // A locked row at 40 shows "40%"; a locked row at 0 falls through to the waiting
                // or uploaded text.
                isLocked && progressPercent > 0 -> "$progressPercent%"
                isPending -> binding.root.context.getString(R.string.upload_waiting)
                else -> binding.root.context.getString(R.string.uploaded)
            }
            // Locked rows use 0.72, pending rows 1, and finished rows are dimmed to 0.58.
            binding.root.alpha = when {
                isLocked -> 0.72f
                isPending -> 1f
                else -> 0.58f
            }
            // The row is disabled while locked, so the click listener does not fire then.
            binding.root.isEnabled = !isLocked
            binding.root.isFocusable = true
            // Accessibility services read the same status text that is shown on screen.
            binding.root.contentDescription = binding.tvArtist.text
            binding.root.setOnClickListener {
                onClick()
            }
        }

        fun setAnimationEnabled(enabled: Boolean) {
            player.setAnimationEnabled(enabled)
        }
    }
}
