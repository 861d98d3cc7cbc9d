/*
 * Turns a list of MixAudio entries into swipeable cards for a RecyclerView: each card shows the
 * mix name, an origin label, a playing highlight with a wave GIF, a column of description lines
 * and a row of per-sound icons. The swipe state lives in swipeState, keyed by uniqueMixId rather
 * than by view, so a recycled card gets back the open or closed state of the mix it now shows. The
 * description and icon containers reuse, add or hide child views and never remove them.
 * onBindViewHolder lets the base adapter bind first, then attaches a touch listener and plays a
 * staggered entrance animation once per new position.
 */
package com.fenritia.cloudsleep.main.like

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import app.media.DimenUtils
import app.media.MiscUtil
import click.ClickListener
import com.bumptech.glide.Glide
import com.tellalor.base.BaseRecyclerViewAdapter
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.database.audio.MixAudio
import com.fenritia.cloudsleep.database.audio.MixAudioOrigin
import com.fenritia.cloudsleep.databinding.ItemAudioCollectionBinding
import com.fenritia.cloudsleep.databinding.ItemCollectionAudioBinding
import com.fenritia.cloudsleep.databinding.ItemCollectionDescriptionBinding
import com.fenritia.cloudsleep.models.AudioItemBean
import com.fenritia.cloudsleep.utils.AnimationInterpolators
import com.fenritia.cloudsleep.utils.IndexState
import com.fenritia.cloudsleep.utils.ScaleTouchListener
import kotlin.jvm.internal.Ref
import swipedrag.SwipeDragStateListener
import swipestate.SwipeStateManager

class CollectionAudioAdapter(
    context: Context
) : BaseRecyclerViewAdapter<ItemCollectionAudioBinding, MixAudio>(
    context
) {

    var itemListener2: LikeItemAction? = null

    /**
     * Shared by every row: layoutMap ties each mix id to the swipe layout now showing it, stateMap
     * holds a numeric state per id, and lockedIds lists the ids whose drag is locked.
     */
    val swipeState = SwipeStateManager().apply { openOnlyOne = true }
    /**
     * Holds an enabled flag and the highest position animated so far; onBindViewHolder reads and
     * advances it.
     */
    val animationState = IndexState()

    /**
     * Frame timestamp of the current animation batch and the position of its first row. The
     * starting value of -1 makes the first animated bind open a new batch.
     */
    private var animationBatchTime = -1L
    private var animationBatchStart = 0

    override fun createBinding(parent: ViewGroup): ItemCollectionAudioBinding {
        return ItemCollectionAudioBinding
            .bind(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_collection_audio, parent, false)
            )
    }

    override fun bindItem(binding: ItemCollectionAudioBinding, item: MixAudio, position: Int) {
        val mixAudio = item
        val mixSameId = mixAudio.uniqueMixId

        // A recycled layout may still be registered under the id of its previous mix. It is
        // removed from the map before being stored under the current id, so one view never stands
        // for two mixes.
        binding.swipeLayout.let {
            if (it.layoutCount < 2) {
                it.requestLayout()
            }
            swipeState.layoutMap.values.remove(it)
            swipeState.layoutMap[mixSameId] = it
            // Stops any drag left over from the view's previous item before its state is restored
            // below.
            it.aborted = true
            it.dragHelper.abort()
            it.setDragStateChangeListener(SwipeDragStateListener(swipeState, mixSameId, it))

            // A mix id seen for the first time is recorded as state 0 and shown closed. Stored
            // states 0, 1 and 4 close the layout and any other value opens it, all without
            // animation.
            if (!swipeState.stateMap.containsKey(mixSameId)) {
                swipeState.stateMap[mixSameId] = 0
                it.close(false)
            } else {
                when (swipeState.stateMap[mixSameId]) {
                    0, 1, 4 -> {
                        it.close(false)
                    }
                    else -> {
                        it.open(false)
                    }
                }
            }

            it.setLockDrag(swipeState.lockedIds.contains(mixSameId))
        }

        binding.nameText.text = mixAudio.mixName

        val context = binding.rootLayout.context
        // Only MixAudioOrigin.CUSTOM gets the custom label; every other origin shows the official
        // label.
        val originText = if (mixAudio.origin == MixAudioOrigin.CUSTOM){
            context.getString(R.string.text_custom_audio)
        }else{
            context.getString(R.string.text_official_audio)
        }
        binding.originText.text = originText

        binding.clickView.setOnClickListener(ClickListener(this,mixAudio,position,1))

        // When the card is not playing, the Glide request is cleared so that a recycled view does
        // not keep running the wave GIF of an earlier card.
        if (mixAudio.isPlaying){
            binding.background.setBackgroundResource(R.drawable.shape_card_morning_playing)
            binding.gifView.visibility = View.VISIBLE
            Glide.with(binding.rootLayout.context)
                .asGif()
                .load(R.drawable.gif_audio_wave)
                .into(binding.gifView)
        }else{
            binding.background.setBackgroundResource(R.drawable.shape_card_morning)
            binding.gifView.visibility = View.GONE
            Glide.with(binding.rootLayout.context)
                .clear(binding.gifView)
        }

        // description ui
        val descriptionContainer = binding.descriptionContainer
        val descriptionList = mixAudio.mixDescriptionList
        val descriptionInflater = LayoutInflater.from(descriptionContainer.context)

        val viewCount = descriptionContainer.childCount
        val descriptionCount = descriptionList.size

        // Worked example: with 3 existing child views and 5 descriptions, rows 0–2 are rebound and
        // rows 3–4 are inflated. With 5 views and 2 descriptions, rows 0–1 are rebound and rows
        // 2–4 are hidden. The container only grows.
        val reuseCount = minOf(viewCount, descriptionCount)

        for (i in 0 until reuseCount) {
            val childView = descriptionContainer.getChildAt(i)
            val childBinding = ItemCollectionDescriptionBinding.bind(childView)
            childBinding.descriptionText.text = descriptionList[i]
            childView.visibility = View.VISIBLE
        }

        for (i in viewCount until descriptionCount) {
            val newView = descriptionInflater.inflate(
                R.layout.item_collection_description, descriptionContainer, false
            )
            val newViewBinding = ItemCollectionDescriptionBinding.bind(newView)
            newViewBinding.descriptionText.text = descriptionList[i]
            descriptionContainer.addView(newViewBinding.rootLayout)
        }

        for (i in descriptionCount until viewCount) {
            val childView = descriptionContainer.getChildAt(i)
            childView.visibility = View.GONE
        }


        // audio ui
        val audioContainer = binding.audioContainer
        val uniqueMixBeanList = mixAudio.uniqueMixBeanList
        // The card's playing flag is passed to every icon, so the coloured circles appear only
        // while the whole card plays.
        val isCardPlaying = mixAudio.isPlaying
        val audioInflater = LayoutInflater.from(audioContainer.context)

        val viewCount2 = audioContainer.childCount
        val uniqueMixBeanCount = uniqueMixBeanList.size
        // Same reuse, inflate and hide scheme as the descriptions, applied to the sound icons.
        val reuseCount2 = minOf(viewCount2, uniqueMixBeanCount)

        for (i in 0 until reuseCount2) {
            val childView = audioContainer.getChildAt(i)
            val childBinding = ItemAudioCollectionBinding.bind(childView)
            val bean = uniqueMixBeanList[i]
            bindAudioItem(childBinding,bean,isCardPlaying)
            childView.visibility = View.VISIBLE
        }

        for (i in viewCount2 until uniqueMixBeanCount) {
            val newView = audioInflater.inflate(
                R.layout.item_audio_collection, audioContainer, false
            )
            val newViewBinding = ItemAudioCollectionBinding.bind(newView)
            val bean = uniqueMixBeanList[i]
            bindAudioItem(newViewBinding,bean,isCardPlaying)
            audioContainer.addView(newViewBinding.rootLayout)
        }

        for (i in uniqueMixBeanCount until viewCount2) {
            val childView = audioContainer.getChildAt(i)
            childView.visibility = View.GONE
        }

        // The last row gets a 90dp bottom margin and every other row gets 0. The reset to 0
        // matters because a recycled view can still carry the last row's margin.
        val layoutParams = binding.swipeLayout.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin,
            layoutParams.topMargin,
            layoutParams.rightMargin,
            if (position == items.size - 1)
                DimenUtils.dpToPx(90) else DimenUtils.dpToPx(0)
        )

    }

    override fun onBindViewHolder(holder: BaseRecyclerViewAdapter.BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val dataBinding = holder.binding

        dataBinding as ItemCollectionAudioBinding

        // Rebuilt on each bind so the click action holds the row's current position.
        dataBinding.touchView.setOnTouchListener(
            ScaleTouchListener(
                Ref.BooleanRef(),
                LikeItemClickAction(
                    this@CollectionAudioAdapter,
                    position
                )
            ))

        // Animation runs only for positions above the highest one already animated. Scrolling
        // back, or rebinding a row, does not replay it.
        if (!animationState.enabled) return
        if (position <= animationState.index) return
        animationState.index = position

        // items shown for the first time slide and fade in
        val itemView = holder.itemView
        // Starting pose: 50px lower, scaled to 80%, fully transparent. The animator below brings
        // it back to the normal pose over 400ms.
        itemView.translationY = 50.0f
        itemView.scaleX = 0.8f
        itemView.scaleY = 0.8f
        itemView.alpha = 0.0f
        // The delay grows by 50ms per position among rows first shown in the same frame, so the
        // seventh row of a frame starts after 300ms.
        val frameTime = AnimationUtils.currentAnimationTimeMillis()
        // Rows bound in the same frame share one timestamp, and the first row with a new timestamp
        // becomes the base. For example, positions 8, 9 and 10 bound together start after 0, 50
        // and 100ms.
        if (frameTime != animationBatchTime) {
            animationBatchTime = frameTime
            animationBatchStart = position
        }
        itemView.animate().translationY(0.0f).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setDuration(400L)
            .setStartDelay((position - animationBatchStart) * 50L).setInterpolator(AnimationInterpolators.decelerateInterpolator).start()
    }

    companion object{
        @JvmStatic
        fun bindAudioItem(binding: ItemAudioCollectionBinding, bean: AudioItemBean?, isPlaying: Boolean) {
            val iconSrc = bean?.iconSrc
            binding.icon.setImageResource(
                if (iconSrc != null){
                    MiscUtil.getIconResId(iconSrc)
                } else {
                    R.drawable.ic_custom_audio_playing
                }
            )

            val view = binding.container
            // The view's tags record the playing state and colour last applied. If both match the
            // new values, the background is left as it is instead of being rebuilt.
            val tag = view.getTag(R.id.key_collection_item_state) as? Boolean
            val tag2 = view.getTag(R.id.key_collection_item_color) as? String
            val color2 = bean?.bgIconColor
            if (tag == isPlaying && tag2 == color2) return

            view.setTag(R.id.key_collection_item_state, isPlaying)
            view.setTag(R.id.key_collection_item_color, color2)
            binding.divider.visibility = View.GONE
            // While playing, the background is a new oval filled with the bean's colour; otherwise
            // it is the static collection shape. Either way the tags are updated first, so the
            // next call with the same values returns early.
            if (isPlaying) {
                val bg = GradientDrawable()
                bg.shape = GradientDrawable.OVAL
                // An empty or malformed colour leaves the circle unfilled; Color.parseColor throws on it.
                if (!color2.isNullOrEmpty()) {
                    // runCatching keeps a bad colour string from throwing out of the bind; the
                    // failure is ignored.
                    runCatching { Color.parseColor(color2) }.onSuccess { bg.setColor(it) }
                }

                view.setBackground(bg)
            } else {
                view.setBackgroundResource(R.drawable.shape_audio_collection)
            }

        }
    }

}
