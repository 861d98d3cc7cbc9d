/*
 * A bottom panel for naming and saving a sound mix: it inflates its layout into itself, wires the
 * dismiss, save and name-input controls, and lists the mix's sounds in a horizontal RecyclerView
 * through the inner adapter. A caller sets mixtureAudioInfo, soundsPresenter and the callbacks,
 * then calls playShowAnimation. onEditTextChanged and playShowAnimation keep the save button
 * enabled only for a non-blank name, and save passes the mix and typed name to onSaveCollection
 * before dismiss hides the panel. isShowing gates both dismiss and touch handling, and blurView is
 * only touched by dismiss.
 */
package com.fenritia.cloudsleep.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ItemAudioSettingCollectionBinding
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.models.AudioMapping
import com.fenritia.cloudsleep.models.MixtureAudioInfo
import com.tellalor.base.BaseRecyclerViewAdapter
import com.fenritia.cloudsleep.main.like.SearchTextWatcher
import eightbitlab.com.blurview.BlurView
import ui.click.CounterDownClickListener
import handler.ClearClickListener
import app.media.MiscUtil

class CustomAudioCollectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ConstraintLayout(context, attrs) {

    val panelView: ConstraintLayout
    private val dismissButton: View?
    private val saveButton: TextView?
    private val nameInput: EditText?
    private val recyclerView: RecyclerView?
    val audioAdapter: AudioCollectionAdapter
    val titleView: TextView?

    var isShowing = false
    var blurView: BlurView? = null

    /**
     * The mix being named; save does nothing while this is null, and playShowAnimation prefills
     * the name field from its mixName.
     */
    var mixtureAudioInfo: MixtureAudioInfo? = null
    /**
     * Queried by the adapter for each sound's color, icon and name; while it is null, or has no
     * matching item, every row falls back to blue, the default icon and an empty name.
     */
    var soundsPresenter: SoundsPresenter? = null
    var onSaveCollection: ((MixtureAudioInfo, String) -> Unit)? = null
    var onViewDismissed: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_audio_collection_view, this, true)
        panelView = findViewById(R.id.rootViewContainer)
        // The panel starts hidden and `isShowing` starts false, so `dismiss()` does nothing until
        // the panel has been shown.
        panelView.visibility = View.GONE
        titleView = panelView.findViewById(R.id.collectionTitle)

        dismissButton = panelView.findViewById<View>(R.id.dismissButton)
        dismissButton?.setOnClickListener(CounterDownClickListener(this, 8))

        saveButton = panelView.findViewById<TextView>(R.id.saveButton)
        nameInput = panelView.findViewById<EditText>(R.id.nameInput)
        nameInput?.addTextChangedListener(SearchTextWatcher(this, 1))
        saveButton?.setOnClickListener(ClearClickListener(2, this, context))

        recyclerView = panelView.findViewById<RecyclerView?>(R.id.soundsRecyclerView)?.apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        audioAdapter = AudioCollectionAdapter(context)
        recyclerView?.adapter = audioAdapter
    }

    /**
     * Runs once per shown period: isShowing is cleared first, so repeated calls do nothing, and
     * onViewDismissed fires last, after the panel is hidden and the blur is released.
     */
    fun dismiss() {
        if (isShowing) {
            isShowing = false
            panelView.visibility = View.GONE
            blurView?.let {
                // Blur is switched off through the API on Android S (31) and up; older versions
                // drop it by removing the view's background and foreground drawables.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    it.setBlurEnabled(false)
                } else {
                    it.background = null
                    it.foreground = null
                }
            }
            onViewDismissed?.invoke()
        }
    }

    /** Slides the panel in; the name field starts with the mix's name. */
    fun playShowAnimation() {
        nameInput?.setText(mixtureAudioInfo?.mixName ?: "")
        updateSaveButtonState()
        panelView.alpha = 0f
        // Starts 80dp below its resting place, converted to pixels: at density 2.0 that is 160px,
        // animated back to 0 while alpha goes from 0 to 1 over 250ms.
        panelView.translationY = resources.displayMetrics.density * 80
        panelView.animate().alpha(1f).translationY(0f).setDuration(250L).start()
    }

    /** Save: hands the mix and the typed name to [onSaveCollection], then closes the panel. */
    fun save() {
        val info = mixtureAudioInfo ?: return
        onSaveCollection?.invoke(info, nameInput?.text?.toString() ?: "")
        dismiss()
    }

    fun onEditTextChanged() = updateSaveButtonState()

    fun updateSaveButtonState() {
        // Blank counts as empty: a name of three spaces, a null field or null text all disable the
        // button and draw it at half alpha.
        val hasName = !nameInput?.text.isNullOrBlank()
        saveButton?.let {
            it.isEnabled = hasName
            it.alpha = if (hasName) 1f else 0.5f
        }
    }

    /**
     * While the panel is showing, touches are never intercepted here, so the panel's children
     * receive them.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (isShowing) return false
        return super.onInterceptTouchEvent(event)
    }

    /**
     * While showing, every touch that reaches this view is consumed, so it does not fall through
     * to views behind the panel.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (isShowing) return true
        return super.onTouchEvent(event)
    }

    inner class AudioCollectionAdapter(context: Context) :
        BaseRecyclerViewAdapter<ItemAudioSettingCollectionBinding, AudioMapping>(context) {

        /**
         * Builds the row binding by hand: each required child is looked up in order and missingId
         * tracks the one being checked, so the exception names the first absent view, e.g.
         * audioName when the background and icon exist but the label does not.
         */
        override fun createBinding(group: ViewGroup): ItemAudioSettingCollectionBinding {
            val view = LayoutInflater.from(group.context).inflate(R.layout.item_audio_setting_collection, group, false)
            var missingId = R.id.audioIconBg
            val iconBg = ViewBindings.findChildViewById<FrameLayout>(view, R.id.audioIconBg)
            if (iconBg != null) {
                missingId = R.id.audioIcon
                val icon = ViewBindings.findChildViewById<ImageView>(view, R.id.audioIcon)
                if (icon != null) {
                    missingId = R.id.audioName
                    val name = ViewBindings.findChildViewById<TextView>(view, R.id.audioName)
                    if (name != null) {
                        return ItemAudioSettingCollectionBinding(view as ConstraintLayout, iconBg, icon, name)
                    }
                }
            }
            val resourceName = view.resources.getResourceName(missingId)
            throw NullPointerException("Missing required view with ID: $resourceName")
        }

        override fun bindItem(binding: ItemAudioSettingCollectionBinding, item: AudioMapping, position: Int) {
            // The row's color, icon and name come from the presenter's item for the mapping's
            // audioId, not from the mapping itself.
            val bean = soundsPresenter?.findAudioItem(item?.audioId ?: -1)
            val gradientDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // This falls back to blue when there is no matching item, no color or a malformed one.
                val parseColor =
                    bean?.bgIconColor?.let {
                        runCatching { Color.parseColor(it) }.getOrNull()
                    } ?: Color.BLUE
                setColor(parseColor)
            }

            binding.audioIconBg.background = gradientDrawable

            val iconName = bean?.iconSrc
            // Without an icon name the row shows icon_audio_setting; otherwise MiscUtil maps the
            // name to a drawable id.
            val loadResId =
                if (iconName != null) MiscUtil.getIconResId(iconName) else R.drawable.icon_audio_setting
            binding.audioIcon.setImageResource(loadResId)

            val audioName = bean?.name ?: ""

            binding.audioName.text = audioName
        }
    }

    companion object {
        @JvmField
        var defaultMode = 0
    }
}
