/*
 * Binds each audio item into a grid cell and plays a one-time staggered entrance animation for the
 * list. bindItem sets the icon and name. A selected item gets a glow and a round background in its
 * own colour, and an unselected one gets a fixed background. The last row gets a larger bottom
 * margin. onBindViewHolder runs the base binding, then sets each cell's scale and alpha from
 * pageVisible and animState. The hosting page sets those two fields, then calls
 * notifyDataSetChanged.
 */
package com.fenritia.cloudsleep.main.sounds

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBinding
import com.tellalor.base.BaseRecyclerViewAdapter
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ItemAudioPlayBinding
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.utils.IndexState
import com.fenritia.cloudsleep.utils.InterpolatorHolder
import app.media.DimenUtils
import app.media.MiscUtil
import unnamed.RadialGlowDrawable

class AudioRecyclerAdapter(context: Context?) :
    BaseRecyclerViewAdapter<ItemAudioPlayBinding, AudioItemBean>(context) {

    var pageVisible = false
    /**
     * Starts disabled, so no cell animates until the host enables it and resets index.
     */
    val animState = IndexState().apply { enabled = false }
    /**
     * Caps the stagger delay: position 3 waits 150 ms, while position 20 waits 8 * 50 = 400 ms.
     */
    private val maxStaggerCount = 8

    override fun createBinding(parent: ViewGroup): ViewBinding =
        ItemAudioPlayBinding.inflate(LayoutInflater.from(parent.context), parent, false)

    override fun bindItem(binding: ItemAudioPlayBinding, item: AudioItemBean, pos: Int) {
        binding.iconImage.setImageResource(MiscUtil.getIconResId(item.iconSrc))
        binding.nameText.text = item.name
        if (item.isSelected) {
            binding.glowView.visibility = View.VISIBLE
            val colorCode = item.bgIconColor
            try{
                // An empty colour falls back to the fixed default. A parse failure here is caught,
                // so only the glow is skipped.
                val glowColor = Color.parseColor(colorCode.ifEmpty { "#414E58" })
                val glowDrawable = RadialGlowDrawable(glowColor)
                binding.glowView.background = glowDrawable
            }catch (e: Exception){
                e.printStackTrace()
            }

            val circularDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(
                    try {
                        // A bad colour string falls back to the same default, so the circle always
                        // gets a colour.
                        Color.parseColor(item.bgIconColor.ifEmpty { "#414E58" })
                    } catch (e: IllegalArgumentException) {
                        Color.parseColor("#414E58")
                    }
                )
            }
            binding.iconBg.background = circularDrawable
            binding.nameText.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        } else {
            binding.glowView.visibility = View.INVISIBLE
            binding.iconBg.setBackgroundResource(R.drawable.bg_audio_drawable_unselected)
            binding.nameText.setTextColor(ContextCompat.getColor(context!!, R.color.white))
        }

        // Both branches set the margin because holders are recycled. Otherwise a view that once
        // held the last item would keep its 90 dp margin in another row.
        val isLastItem = pos == items.size - 1
        val layoutParams = binding.rootLayout.layoutParams as ViewGroup.MarginLayoutParams
        if (isLastItem) {
            layoutParams.setMargins(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                DimenUtils.dpToPx(90)
            )
        } else {
            layoutParams.setMargins(
                layoutParams.leftMargin,
                layoutParams.topMargin,
                layoutParams.rightMargin,
                DimenUtils.dpToPx(14)
            )
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)   // must call
        val v = holder.itemView

        // index records the highest position animated so far, so each position animates at most
        // once per run. Cells bound again when scrolling back skip the animation.
        val fire = animState.enabled && position > animState.index
        if (fire) animState.index = position

        when {
            fire -> {
                val interp = InterpolatorHolder.decelerateInterpolator
                val from = 0.8f
                val to = 1.0f
                v.scaleX = from; v.scaleY = from; v.alpha = 0f
                val delay = ((if (position < maxStaggerCount) position else maxStaggerCount) * 50).toLong()
                v.animate().scaleX(to).scaleY(to).alpha(1f)
                    .setDuration(400).setStartDelay(delay).setInterpolator(interp).start()
            }
            // Before the page is visible, cells wait hidden in the animation's start state.
            !pageVisible -> {
                v.alpha = 0f; v.scaleX = 0.8f; v.scaleY = 0.8f
            }
            else -> {
                v.alpha = 1f; v.scaleX = 1f; v.scaleY = 1f
            }
        }
    }

}
