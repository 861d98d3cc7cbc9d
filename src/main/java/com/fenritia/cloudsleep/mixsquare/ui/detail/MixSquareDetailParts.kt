package com.fenritia.cloudsleep.mixsquare.ui.detail

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Outline
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.RadioButton
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.databinding.ActivityMixSquareDetailBinding
import com.fenritia.cloudsleep.databinding.DialogMixSquareReportBinding
import com.fenritia.cloudsleep.membership.MembershipEntitlement
import com.fenritia.cloudsleep.membership.MembershipStatus
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareInteractionKey
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareInteractionState
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayMode
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayState
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareToggleOutcome
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreview
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewState
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewStatus
import com.fenritia.cloudsleep.playback.session.MixPlaybackCoordinator
import com.fenritia.cloudsleep.playback.session.PlaybackSessionSnapshot
import com.fenritia.cloudsleep.view.visual.MixEmptyReason
import com.google.android.material.bottomsheet.BottomSheetDialog
import helpers.isPlayingIdentity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter

/** The screen's posted steps: 1 after the reveal, 2 blur setup, 3 reveal timeout, 4 reveal start, 5 redraw. */
class DetailRunnable(private val activity: MixSquareDetailActivity, private val kind: Int) : Runnable {
    override fun run() = with(activity) {
        when (kind) {
            1 -> {
                pendingCover?.let { pendingCover = null; applyCover(it) }
                pendingPost?.let { pendingPost = null; handlePost(it) }
                interactionState?.let { renderInteractions(it) }
                updatePlaybackState()
                blurIfNeeded()
            }
            2 -> {
                blurScheduled = false
                blurIfNeeded()
            }
            3 -> animateEnter(true)
            4 -> animate(1f, animateOut = false)
            else -> updatePlaybackState()
        }
    }
}

/** The app's name, shown as the author of official posts. */
class AppNameLoader(private val activity: MixSquareDetailActivity, @Suppress("unused") private val kind: Int) : () -> String {
    override fun invoke(): String = activity.applicationInfo.loadLabel(activity.packageManager).toString()
}

/** The root's rounded corners while it grows from the card it was opened from. */
class RevealOutlineProvider(private val activity: MixSquareDetailActivity) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, activity.cornerRadius)
    }
}

/** Back from the membership page: access may have changed, so the play plan is asked again. */
class MembershipResultCallback(private val activity: MixSquareDetailActivity) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        activity.isMember = MembershipStatus.isActive(MembershipStatus.repository.current())
        activity.playState = null
        activity.updatePlaybackState()
    }
}

data class CoverBitmapResult(val generation: Long, val postId: String, val bitmap: Bitmap?)

/** Receives the cover of the post it was last aimed at; a failed load gives no bitmap. */
class CoverTarget(private val activity: MixSquareDetailActivity) : CustomTarget<Bitmap>() {
    var generation = 0L
    var postId = ""

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        activity.onCoverLoaded(CoverBitmapResult(generation, postId, resource))
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        activity.onCoverLoaded(CoverBitmapResult(generation, postId, null))
    }

    override fun onLoadCleared(placeholder: Drawable?) = Unit
}

/** A fast downward fling with the content at its top closes the screen. */
class DetailGestureListener(private val activity: MixSquareDetailActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val atTop = !activity.binding.contentScroll.canScrollVertically(-1)
        if (atTop && velocityY > 2500f && velocityY > kotlin.math.abs(velocityX) * 2) {
            activity.handleBack()
            return true
        }
        return false
    }
}

class GestureForwarder(private val detector: GestureDetectorCompat) {
    fun forward(event: MotionEvent): Boolean = detector.onTouchEvent(event)
}

/** The content's touches go to the gesture detector and to the overscroll bounce. */
class ScrollTouchListener(private val forwarder: GestureForwarder, private val decor: View.OnTouchListener) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        forwarder.forward(event)
        return decor.onTouch(view, event)
    }
}

/** The overscroll bounce's view of the content: at its start or end when it can't scroll further. */
class DetailOverScrollAdapter(private val activity: MixSquareDetailActivity) : IOverScrollDecoratorAdapter {
    override fun getView(): View = activity.binding.contentScroll
    override fun isInAbsoluteStart(): Boolean = !activity.binding.contentScroll.canScrollVertically(-1)
    override fun isInAbsoluteEnd(): Boolean = !activity.binding.contentScroll.canScrollVertically(1)
}

/** Keeps the back button below the status bar and the footer above the navigation bar. */
class DetailInsetsListener(private val binding: ActivityMixSquareDetailBinding) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        binding.headerRow.setPadding(binding.headerRow.paddingLeft, bars.top, binding.headerRow.paddingRight, 0)
        binding.footerBlurView.setPadding(0, 0, 0, bars.bottom)
        return insets
    }
}

/** The author capsule is sized again whenever the rows it sits in change. */
class AuthorLayoutListener(private val activity: MixSquareDetailActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        if (r - l != or - ol) activity.onLayoutChanged()
    }
}

/** The first layout of the root: the layout-dependent setup, then the reveal or the blur. */
class DetailFirstLayoutListener(private val activity: MixSquareDetailActivity) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        v.removeOnLayoutChangeListener(this)
        activity.onLayoutChanged()
        if (activity.isEntering) activity.animateEnter(false) else if (!activity.isFinishingAnim) activity.blurIfNeeded()
    }
}

/** Starts the reveal once the frame with the cover is about to draw. */
class RevealStartRunnable(private val root: View, private val activity: MixSquareDetailActivity, @Suppress("unused") private val kind: Int) : Runnable {
    override fun run() {
        if (root.isAttachedToWindow) activity.animateEnter(false)
    }
}

class RevealLayoutListener(private val activity: MixSquareDetailActivity, private val force: Boolean) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        v.removeOnLayoutChangeListener(this)
        activity.animateEnter(force)
    }
}

class RevealUpdateListener(private val activity: MixSquareDetailActivity) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        activity.setViewProgressTransform(animation.animatedValue as Float)
    }
}

class RevealAnimatorListener(private val activity: MixSquareDetailActivity, private val animateOut: Boolean) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        activity.animator = null
        if (animateOut) activity.finishWithoutAnimation() else activity.finishEnter()
    }
}

/** The reveal's curve run backwards, so the exit slows as the screen reaches its card. */
class ExitInterpolator(private val interpolator: TimeInterpolator) : TimeInterpolator {
    override fun getInterpolation(input: Float): Float = 1f - interpolator.getInterpolation(1f - input)
}

/** A recipe row's icon: a bundled drawable, a remote image, or none. */
sealed class RecipeIcon {
    data class Resource(val resId: Int) : RecipeIcon()
    data class Remote(val url: String) : RecipeIcon()
    data object None : RecipeIcon()
}

/** The screen's buttons: 0 play, 1 report, 2 favourite, 3 like, 4 back. */
class DetailClickListener(private val activity: MixSquareDetailActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> play()
            1 -> showReportSheet()
            2 -> activity.toggleInteraction(favorite = true)
            3 -> activity.toggleInteraction(favorite = false)
            else -> activity.handleBack()
        }
    }

    /** Stops what plays of this post, or asks play-access and plays the post in full or its preview. */
    private fun play() { with(activity) {
        val post = post ?: return
        if (isPlayRequestPending) return
        val preview = previewState
        if (preview != null && preview.status != MixSquarePreviewStatus.COMPLETED) {
            lifecycleScope.launch { MixSquarePreview.controller.stop() }
            return
        }
        if (isPlayingIdentity(playbackSession, "square:${post.postId.trim()}")) {
            lifecycleScope.launch { MixPlaybackCoordinator.current?.pause(true) }
            return
        }
        isPlayRequestPending = true
        updatePlaybackState()
        lifecycleScope.launch {
            val decision = viewModel.accessDecision(post.postId)
            isPlayRequestPending = false
            val info = decision.getOrNull()?.second
            if (info == null || info.mode == MixSquarePlayMode.BLOCKED) {
                showToast(R.string.mix_square_play_unavailable)
            } else {
                playState = MixSquarePlayState(info, false)
                // Sounds the server can't give are left out of what plays.
                val playable = post.copy(recipe = info.playableRecipe)
                val now = System.currentTimeMillis()
                if (info.mode == MixSquarePlayMode.FULL) {
                    playFull(playable, now)
                } else {
                    playPreview(playable, now, info.previewDurationMs.takeIf { it > 0L } ?: 90_000L)
                }
            }
            updatePlaybackState()
        }
    } }

    /** The report sheet: a reason, then the report goes to the server; locked while it is sent. */
    private fun showReportSheet() { with(activity) {
        if (post == null || bottomSheet?.isShowing == true) return
        val sheet = BottomSheetDialog(this)
        val sheetBinding = DialogMixSquareReportBinding.inflate(layoutInflater)
        sheet.setContentView(sheetBinding.root)
        bottomSheet = sheet
        reportBinding = sheetBinding
        sheetBinding.cancelButton.setOnClickListener { sheet.dismiss() }
        sheetBinding.submitButton.setOnClickListener {
            val reason = sheetBinding.root.findViewById<RadioButton>(sheetBinding.reasonGroup.checkedRadioButtonId)
                ?.text?.toString().orEmpty()
            setReportSubmitting(true)
            viewModel.report(postId, reason) { sent ->
                setReportSubmitting(false)
                if (sent) sheet.dismiss()
                Toast.makeText(this, if (sent) R.string.mix_square_report_sent else R.string.mix_square_report_failed, Toast.LENGTH_SHORT).show()
            }
        }
        sheet.setOnDismissListener {
            if (bottomSheet === sheet) {
                bottomSheet = null
                reportBinding = null
            }
        }
        sheet.show()
    } }
}

/** A like or favourite toggle's end: a failure is told. */
class ToggleResultHandler(private val activity: MixSquareDetailActivity) : (Enum<*>) -> Unit {
    override fun invoke(outcome: Enum<*>) {
        if (outcome == MixSquareToggleOutcome.FAILED) activity.showToast(R.string.mix_square_action_failed)
    }
}

/**
 * The screen's sources, each by its index: 0 the post, 1 likes and counts, 2 the playback
 * session, 3 the preview, 4 the play-access requests, 5 the membership.
 */
class DetailStateCollector(private val activity: MixSquareDetailActivity, private val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { with(activity) {
        when (kind) {
            0 -> {
                val state = value as DetailUiState
                binding.loadingProgress.visibility = if (state.isLoading && state.post == null) View.VISIBLE else View.GONE
                binding.emptyStateView.render(if (state.isError && state.post == null) MixEmptyReason.NOT_FOUND else MixEmptyReason.NONE, null)
                state.post?.let { handlePost(it) }
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val states = value as Map<MixSquareInteractionKey, MixSquareInteractionState>
                states[MixSquareInteractionKey(viewModel.ownerKey, postId)]?.let { renderInteractions(it) }
            }
            2 -> {
                playbackSession = value as PlaybackSessionSnapshot
                updatePlaybackState()
            }
            3 -> {
                previewState = (value as MixSquarePreviewState).stateFor(postId)
                updatePlaybackState()
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                (value as Map<String, MixSquarePlayState>)[postId]?.let { playState = it }
                updatePlaybackState()
            }
            else -> {
                isMember = MembershipStatus.isActive(value as MembershipEntitlement)
                updatePlaybackState()
            }
        }
    } }
}
