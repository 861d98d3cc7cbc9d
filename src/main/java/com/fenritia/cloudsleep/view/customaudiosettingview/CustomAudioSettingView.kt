package com.fenritia.cloudsleep.view.customaudiosettingview

import com.fenritia.cloudsleep.main.MainPresenter
import app.media.MiscUtil

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tellalor.base.BaseRecyclerViewAdapter
import audio.setting.AudioSettingDeleteListener
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ItemAudioSettingBinding
import com.fenritia.cloudsleep.main.sounds.SoundsPresenter
import com.fenritia.cloudsleep.models.AudioMapping
import com.fenritia.cloudsleep.models.MixtureAudioInfo

import eightbitlab.com.blurview.BlurView

class CustomAudioSettingView (context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs) {
    var isShowing: Boolean = false

    // Invoked after the panel has been hidden
    var onViewDismissed: (() -> Unit)? = null

    // Blurred background behind the panel
    var blurView: BlurView? = null

    var soundsPresenter: SoundsPresenter? = null
    var mainPresenter: MainPresenter? = null
    var onCollectBtnClicked: ((Any?, Any?) -> Unit)? = null

    var currentMixtureAudioInfo: MixtureAudioInfo? = null
    var savedMixtureAudioInfo: MixtureAudioInfo? = null
    var onVolumeChanged: ((List<AudioMapping>?) -> Unit)? = null
    var onAudioDelete: ((AudioMapping?) -> Unit)? = null
    var onBackPressed: (() -> Unit)? = null

    var hasChanges = false

    // Animations
    private val animDuration = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()

    // Views
    private val panel: ConstraintLayout
    var iconBackBtn: View?
    val titleView: TextView?
    var audioSettingSaveBtn: TextView?
    private val resetBtn: View?
    private val backdrop: View?
    private val audioRecyclerView: RecyclerView?
    val audioSettingAdapter: AudioSettingAdapter

    /**
     * The panel starts hidden so that it matches the initial isShowing value of false.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.custom_audio_setting_view, this, true)

        panel = findViewById(R.id.panel)
        panel.visibility = View.GONE

        iconBackBtn = panel.findViewById(R.id.iconBackBtn)
        titleView = panel.findViewById(R.id.audioTitle)
        audioSettingSaveBtn = panel.findViewById(R.id.audioSettingSaveBtn)
        resetBtn = panel.findViewById(R.id.resetBtn)
        backdrop = panel.findViewById(R.id.backdrop)

        // Back icon: forward to onBackPressed while showing, otherwise hide
        iconBackBtn?.setOnClickListener {
            val backCallback = onBackPressed
            if (isShowing && backCallback != null) {
                backCallback.invoke()
            } else {
                hide()
            }
        }

        // Save keeps the values as the new baseline, then hands the mix to the collect callback
        // (flag 0: save it as a favourite).
        audioSettingSaveBtn?.setOnClickListener {
            saveSnapshot()
            onCollectBtnClicked?.invoke(savedMixtureAudioInfo, 0)
        }

        // Reset button restores the last saved snapshot
        resetBtn?.setOnClickListener {
            restoreSnapshot()
        }

        // Recycler
        audioRecyclerView = panel.findViewById(R.id.audioRecyclerView)
        audioRecyclerView?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        audioSettingAdapter = AudioSettingAdapter(context)

        audioRecyclerView?.adapter = audioSettingAdapter
    }

    /**
     * Opens the panel for [info]: its mappings become both the saved baseline and the current
     * values, one row a track; [editable] shows each row's delete button.
     */
    fun show(info: MixtureAudioInfo, editable: Boolean) {
        savedMixtureAudioInfo = info.copyFull()
        currentMixtureAudioInfo = info.copyFull()
        syncAudioMappings(info)
        hasChanges = false
        titleView?.text = info.mixName ?: ""
        audioSettingAdapter.editable = editable
        audioSettingAdapter.setItems(currentMixtureAudioInfo?.audioMapping)
        isShowing = true
        panel.alpha = 0f
        panel.visibility = View.VISIBLE
        panel.animate().alpha(1f).setDuration(animDuration).start()
    }

    // Replace the saved and current mappings with copies of the given info's mappings
    fun syncAudioMappings(newMixtureAudioInfo: MixtureAudioInfo?) {
        // Save a deep copy of audioMapping items (not a reference) so future mutations
        // on currentMixtureAudioInfo don't corrupt the snapshot.
        savedMixtureAudioInfo?.audioMapping = newMixtureAudioInfo?.audioMapping
            ?.map { it.copy() }?.let { ArrayList(it) } ?: ArrayList()
        // Current gets its own copies, separate from the saved ones, so the two lists never share
        // AudioMapping items. Each assignment only takes effect when its target info is non-null,
        // and a null input yields empty lists.
        currentMixtureAudioInfo?.audioMapping = newMixtureAudioInfo?.audioMapping
            ?.map { it.copy() }?.let { ArrayList(it) } ?: ArrayList()
    }

    // Save current values as the new baseline and hide
    fun saveSnapshot() {
        // If current is null, the snapshot becomes null too, and checkForChanges then reports no
        // changes.
        this.savedMixtureAudioInfo = this.currentMixtureAudioInfo?.copyFull()
        hide()
    }

    // Revert current values to the saved snapshot and hide
    fun restoreSnapshot() {
        this.currentMixtureAudioInfo = this.savedMixtureAudioInfo?.copyFull()
        audioSettingAdapter.setItems(savedMixtureAudioInfo?.audioMapping)
        // Hiding first means onViewDismissed fires before onVolumeChanged receives the restored
        // list.
        hide()
        onVolumeChanged?.invoke(savedMixtureAudioInfo?.audioMapping)
    }

    // Returns true if the current mappings differ from the saved snapshot
    fun checkForChanges(): Boolean {
        // A missing snapshot or a missing current list counts as "no changes".
        val saved = savedMixtureAudioInfo?.audioMapping ?: return false
        val current = this.currentMixtureAudioInfo?.audioMapping ?: return false

        if (saved.size != current.size) {
            return true
        }

        // With duplicate audioIds, associateBy keeps only the last item for each id.
        val savedMap = saved.associateBy { it.audioId }
        val currentMap = current.associateBy { it.audioId }

        if (savedMap.keys != currentMap.keys) {
            return true
        }

        // The key sets are equal at this point, so every id here has an old item.
        for ((id, newItem) in currentMap) {
            val oldItem = savedMap[id]

            // Compare volumes with a small tolerance
            val oldVol = oldItem?.volume?.toFloatOrNull()
            val newVol = newItem.volume?.toFloatOrNull()

            if (oldVol != null && newVol != null) {
                // Differences under 0.001 are ignored, so 0.5 and 0.5004 are equal. A NaN volume
                // fails the `<` test and always counts as a change.
                if (!(kotlin.math.abs(oldVol - newVol) < 0.001f)) {
                    return true
                }
            } else {
                // Fallback to string comparison if parsing fails or is null
                if (oldItem?.volume != newItem.volume) {
                    return true
                }
            }
        }
        return false
    }

    fun hide() {
        // This early return makes hide idempotent, so onViewDismissed fires at most once per
        // showing.
        if (!isShowing) return
        isShowing = false

        // Cancelling first stops a running animation from resetting alpha or visibility after the
        // panel is hidden.
        panel.animate().cancel()

        panel.alpha = 1f

        panel.visibility = View.GONE

        // Disable blur background
        blurView?.let {
            // From API 31 the blur is switched off directly. Below that, it is removed by clearing
            // the background and foreground.
            if (Build.VERSION.SDK_INT >= 31) {
                it.setBlurEnabled(false)
            } else {
                it.background = null
                it.foreground = null
            }
        }

        // Notify listener that the view was dismissed
        onViewDismissed?.invoke()
    }

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        // Don't intercept touch events while showing
        if (isShowing) return false
        return super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Consume all touch events while showing
        if (isShowing) return true
        return super.onTouchEvent(event)
    }

    inner class AudioSettingAdapter(context: Context) : BaseRecyclerViewAdapter<ItemAudioSettingBinding, AudioMapping>(context) {

        var editable: Boolean = false
        override fun bindItem(binding: ItemAudioSettingBinding, item: AudioMapping, position: Int) {
            val contentBinding = binding
            val audioMapping = item
            val view = this@CustomAudioSettingView
            // When the mapping or its audioId is null, -1 is looked up instead. If no item is
            // found, the row falls back to track_0 and an empty title.
            val audioItem = view.soundsPresenter?.findAudioItem(audioMapping?.audioId ?: -1)

            val iconResId = audioItem?.iconSrc?.let { MiscUtil.getIconResId(it) } ?: R.drawable.track_0
            contentBinding.audioImage.setImageResource(iconResId)
            contentBinding.audioTitle.text = audioItem?.name ?: ""
            // A non-null volume must parse as a float, because a non-numeric string throws here.
            contentBinding.audioSeekBar.setProgress(audioMapping?.volume?.toFloat() ?: 0f)
            contentBinding.deleteIcon.visibility = if (editable) View.VISIBLE else View.GONE
            // The listener is rebound on every bind, so a recycled row always reports its current
            // mapping.
            contentBinding.audioSeekBar.setOnSeekChangeListener(
                VolumeSeekListener(view, audioMapping))
            contentBinding.deleteIcon.setOnClickListener(AudioSettingDeleteListener(view, audioMapping, this))
        }

        override fun createBinding(parent: ViewGroup): ItemAudioSettingBinding {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_audio_setting, parent, false)
            return ItemAudioSettingBinding.bind(view)
        }

    }
}
