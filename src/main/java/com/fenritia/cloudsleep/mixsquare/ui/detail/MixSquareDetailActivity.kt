/*
 * Shows one shared mix post full screen and can grow it out of the tapped item's on-screen
 * rectangle, then shrink it back on exit. onCreate reads the source rectangle and post id, wires
 * the views, starts collectState and asks the view model to load. Post, interaction and playback
 * updates then arrive through handlePost, renderInteractions and updatePlaybackState. A cover
 * bitmap is fetched into coverTarget, and applyCover turns it into a colour palette that is cached
 * per post and painted as gradients. The flags isEntering, isFinishingAnim and isExiting are
 * shared across these paths: while a reveal runs, new posts and covers are parked in pendingPost
 * and pendingCover, and blur is held off.
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import android.animation.ValueAnimator
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.updateLayoutParams
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.audio.AudioIcons
import com.fenritia.cloudsleep.databinding.ActivityMixSquareDetailBinding
import com.fenritia.cloudsleep.databinding.DialogMixSquareReportBinding
import com.fenritia.cloudsleep.databinding.ItemMixSquareDetailRecipeBinding
import com.fenritia.cloudsleep.main.scene.GenerationCounter
import com.fenritia.cloudsleep.membership.MembershipStatus
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePlayRequestDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.domain.ColorBucket
import com.fenritia.cloudsleep.mixsquare.domain.ColorBucketComparator
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareAccessVersion
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareDetailPalette
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareDetailPlaybackMode
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareDetailPlaybackTransport
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareInteractionKey
import com.fenritia.cloudsleep.mixsquare.domain.MixSquareInteractionState
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePalettes
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayMode
import com.fenritia.cloudsleep.mixsquare.domain.MixSquarePlayState
import com.fenritia.cloudsleep.mixsquare.domain.buildFullPlaybackRequest
import com.fenritia.cloudsleep.mixsquare.domain.formatMixSquareCount
import com.fenritia.cloudsleep.mixsquare.domain.publishedAtPatterns
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreview
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewState
import com.fenritia.cloudsleep.mixsquare.preview.MixSquarePreviewStatus
import com.fenritia.cloudsleep.mixsquare.preview.buildPreviewRequest
import com.fenritia.cloudsleep.playback.session.MixPlaybackCommandOutcome
import com.fenritia.cloudsleep.playback.session.MixPlaybackCoordinator
import com.fenritia.cloudsleep.playback.session.PlaybackSessionSnapshot
import com.fenritia.cloudsleep.playback.session.PlaybackSessionHolder as PlaybackSessions
import com.fenritia.cloudsleep.playback.session.PlaybackTransport
import com.fenritia.cloudsleep.utils.BlurViewUtils
import com.fenritia.cloudsleep.view.visual.MixActionToken
import com.fenritia.cloudsleep.view.visual.MixEmptyReason
import colors.hslToColor
import colors.toHsl
import device.DeviceIdProvider
import helpers.isPlayingIdentity
import helpers.isPreparingIdentity
import helpers.rgbColor
import helpers.withAlpha
import kotlinx.coroutines.launch
import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import support.formatDuration
import support.resolveCoverImage
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class MixSquareDetailActivity : AppCompatActivity() {
    lateinit var binding: ActivityMixSquareDetailBinding
    val viewModel: MixSquareDetailViewModel by viewModels()
    /**
     * Bumped for every new cover request and in onDestroy. isCurrentCover compares a result's
     * stamped generation with it, so a Glide callback from an older request is dropped.
     */
    val requestGeneration = GenerationCounter()
    /**
     * The only callback this code removes from this handler is updateRunnable, in onDestroy.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * Trimmed intent extra, or empty when the extra is missing. It keys the load, the like and
     * favorite toggles, and the cover-staleness check.
     */
    var postId: String = ""

    /**
     * Last post actually rendered. handlePost compares against it to skip repeat emissions and to
     * decide whether the tag chips and recipe rows must be rebuilt.
     */
    var post: MixSquarePostDto? = null
    /**
     * Post that arrived during the reveal phase and was not rendered. It is set to null when the
     * arrival equals the rendered post.
     */
    var pendingPost: MixSquarePostDto? = null
    var interactionState: MixSquareInteractionState? = null
    var playState: MixSquarePlayState? = null
    var previewState: MixSquarePreviewState? = null
    var playbackSession: PlaybackSessionSnapshot = PlaybackSessionSnapshot()
    /**
     * Read once when the activity is constructed. updatePlaybackState uses it to decide whether a
     * gated post plays in full or as a preview.
     */
    var isMember: Boolean = MembershipStatus.isActive(MembershipStatus.repository.current())
    /**
     * While true, updatePlaybackState shows the button as preparing and disables it.
     */
    var isPlayRequestPending = false
    /**
     * Identifies the cover source last requested. A different key triggers a new load and a
     * palette reset, and an equal key leaves the current cover alone.
     */
    var coverKey: String? = null
    var bottomSheet: BottomSheetDialog? = null
    var reportBinding: DialogMixSquareReportBinding? = null
    var isReportShown = false
    var overScrollDecor: VerticalOverScrollBounceEffectDecorator? = null

    /**
     * Screen rectangle the reveal starts from. It is null when the intent lacked a usable
     * rectangle or the activity was restored, and then no reveal or animated exit runs.
     */
    var sourceRect: Rect? = null
    /**
     * Snapshot of the shared access counter. onStart compares it with the live value to detect
     * access changes made while this screen was in the background.
     */
    var savedGeneration: Long = MixSquareAccessVersion.counter.get()
    /**
     * Corner radius at progress 0. It is divided by the smaller start scale, so the radius still
     * looks roughly 14 dp once the root is scaled down. setViewProgressTransform shrinks it to 0
     * as progress reaches 1.
     */
    var pivotScale: Float = 0f
    var cornerRadius: Float = 0f
    /**
     * Reveal position from 0 (root drawn over the source rectangle) to 1 (full screen). It starts
     * at 1 when no reveal is planned.
     */
    var progress: Float = 1f
    /**
     * scaleFrom holds the horizontal start scale and scaleTo the vertical one. Both are set by
     * prepareRevealGeometry.
     */
    var scaleFrom = 1f
    var scaleTo = 1f
    var startTranslationX = 0f
    var startTranslationY = 0f
    /**
     * isEntering means a reveal is wanted but has not started yet. isFinishingAnim is true while a
     * reveal is pending or running, in either direction. isExiting marks the closing animation.
     */
    var isEntering = false
    var isFinishingAnim = false
    var isExiting = false
    var animator: ValueAnimator? = null
    /**
     * Layer type saved before enableHardwareLayer switched the root to a hardware layer. It is
     * null when nothing is saved, which makes restoreLayerType a no-op.
     */
    var layerType: Int? = null
    /**
     * Bottom colour of the current palette. It is written to the window only when no reveal is
     * running, and finishEnter applies it after the reveal.
     */
    var navBarColor = 0
    /**
     * Cover result held back during the reveal phase. onDestroy drops it.
     */
    var pendingCover: CoverBitmapResult? = null
    var currentPalette: MixSquareDetailPalette? = null
    /**
     * blurScheduled stops blurSetupRunnable from being queued twice. blurAttached records that
     * blurIfNeeded completed its setup. releaseBlur clears both flags.
     */
    var blurScheduled = false
    var blurAttached = false
    /**
     * Becomes true once a cover bitmap has been applied or the post has no cover. animateEnter
     * waits for it unless forced.
     */
    var coverReady = false

    val appName: String by lazy(AppNameLoader(this, 0))
    /**
     * These runnables are posted and removed by object identity. Each must stay a single field
     * instance, or removeCallbacks would not find the queued one.
     */
    val postEnterRunnable = DetailRunnable(this, 1)
    val blurSetupRunnable = DetailRunnable(this, 2)
    val exitRunnable = DetailRunnable(this, 3)
    val revealStartRunnable = DetailRunnable(this, 4)
    val outlineProvider = RevealOutlineProvider(this)
    val updateRunnable = DetailRunnable(this, 5)
    /**
     * AndroidX requires result launchers to be registered before the activity is started, so this
     * one is created in a field initialiser rather than on demand.
     */
    val membershipLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), MembershipResultCallback(this))
    /**
     * Single Glide target reused for every cover load. Its generation and postId are stamped
     * before each request, and it is cleared when the cover key changes and in onDestroy.
     */
    val coverTarget = CoverTarget(this)

    /**
     * Rounds to the nearest pixel. For example, 14 dp at density 2.75 is 38.5, which becomes 39
     * px.
     */
    fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // The rectangle is used only when all four edges were passed. takeIf drops degenerate
        // input, so left 10 with right 10 (width 0) gives no reveal.
        var rect: Rect? = null
        if (intent.hasExtra("mix_square_source_left") && intent.hasExtra("mix_square_source_top") &&
            intent.hasExtra("mix_square_source_right") && intent.hasExtra("mix_square_source_bottom")
        ) {
            rect = Rect(
                intent.getIntExtra("mix_square_source_left", 0),
                intent.getIntExtra("mix_square_source_top", 0),
                intent.getIntExtra("mix_square_source_right", 0),
                intent.getIntExtra("mix_square_source_bottom", 0),
            ).takeIf { it.width() > 0 && it.height() > 0 }
        }
        // A restored activity never replays the reveal. The rectangle describes where the item was
        // at launch, not the current screen.
        if (bundle != null) {
            rect = null
        }
        sourceRect = rect
        // API levels below 26 have no areAnimatorsEnabled, so animators are assumed on there. With
        // animations disabled the screen opens at full size.
        val animated = rect != null &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled())
        isEntering = animated
        // isFinishingAnim is raised together with isEntering, so isRevealAnimating is true from
        // the first frame. That holds off blur setup and animated palette fades until the reveal
        // ends.
        isFinishingAnim = animated
        progress = if (animated) 0f else 1f
        // Edge-to-edge drawing with a transparent window lets the previous screen stay visible
        // around the shrunken root during the reveal.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setBackgroundDrawableResource(android.R.color.transparent)
        binding = ActivityMixSquareDetailBinding.inflate(layoutInflater)
        // While entering, the root stays invisible until setViewProgressTransform fades it in.
        if (isEntering) binding.root.alpha = 0f
        setContentView(binding.root)
        postId = (intent.getStringExtra("mix_square_post_id") ?: "").trim()
        val binding = binding
        // Paints the default gradients immediately, without a fade. It must follow inflation,
        // because applyPalette does nothing until binding is initialised.
        applyPalette(MixSquareDetailPalette.DEFAULT, false)
        binding.loadingProgress.indeterminateTintList = ColorStateList.valueOf(-1917839)
        binding.emptyStateView.setBottomContentInsetPx(dpToPx(90))
        binding.emptyStateView.render(MixEmptyReason.NONE, null)
        binding.backButton.setOnClickListener(DetailClickListener(this, 4))
        binding.playbackView.setOnClickListener(DetailClickListener(this, 0))
        TextViewCompat.setLineHeight(binding.recipeTitleText, dpToPx(33))
        binding.recipeFlowLayout.setHorizontalSpacing(dpToPx(8))
        binding.tertiaryActionView.setVerticalMode(true)
        binding.primaryActionView.setVerticalMode(true)
        binding.secondaryActionView.setVerticalMode(true)
        binding.tertiaryActionView.bind(MixActionToken.REPORT, false, getString(R.string.label_report), null)
        binding.tertiaryActionView.setOnClickListener(DetailClickListener(this, 1))
        binding.primaryActionView.setOnClickListener(DetailClickListener(this, 2))
        binding.secondaryActionView.setOnClickListener(DetailClickListener(this, 3))
        val gestureDetector = GestureDetectorCompat(this, DetailGestureListener(this))
        val overScroll = VerticalOverScrollBounceEffectDecorator(DetailOverScrollAdapter(this))
        overScrollDecor = overScroll
        binding.contentScroll.setOnTouchListener(ScrollTouchListener(GestureForwarder(gestureDetector), overScroll))
        installBackHandling()
        // One listener instance observes the root, the header row and the info row.
        val authorLayoutListener = AuthorLayoutListener(this)
        val root = binding.root
        root.addOnLayoutChangeListener(authorLayoutListener)
        binding.headerRow.addOnLayoutChangeListener(authorLayoutListener)
        binding.infoRow.addOnLayoutChangeListener(authorLayoutListener)
        ViewCompat.setOnApplyWindowInsetsListener(root, DetailInsetsListener(binding))
        // Right after setContentView the root is normally not laid out yet, so the first-layout
        // listener path is the usual one. The direct branch covers a root that is already
        // measured.
        if (root.isLaidOut && !root.isLayoutRequested) {
            onLayoutChanged()
            if (isEntering) {
                // Passing false means the reveal starts only once a post and a cover are ready.
                // Otherwise the call just returns.
                animateEnter(false)
            } else if (!isFinishingAnim) {
                blurIfNeeded()
            }
        } else {
            root.addOnLayoutChangeListener(DetailFirstLayoutListener(this))
        }
        // The collector is started before load so no emission is missed. The current uiState post
        // is then rendered synchronously, which matters when the view model already holds one (for
        // example after a configuration change).
        collectState()
        viewModel.load(postId, false)
        viewModel.uiState.value.post?.let { dto -> handlePost(dto) }
        if (isEntering) {
            // Queued 120 ms after creation. animateEnter removes it when the reveal actually
            // starts, so it only runs if the reveal has not begun by then.
            this.binding.root.postDelayed(exitRunnable, 120L)
        }
    }

    fun installBackHandling() {
        // The callback is always enabled, so every back press goes to handleBack. handleBack
        // chooses between dismissing the report sheet, an animated exit and a plain finish.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBack()
            }
        })
    }

    fun collectState() {
        // Every source of the screen redraws it, not only the post (CollectState.kt).
        lifecycleScope.launch { com.fenritia.cloudsleep.mixsquare.ui.detail.collectState(this@MixSquareDetailActivity) }
    }

    /**
     * Runs every time the screen returns to the foreground. If the shared access counter moved
     * since the last check, the cached play plan is dropped, this post's preview state is re-read,
     * and the button is redrawn.
     */
    override fun onStart() {
        super.onStart()
        val generation = MixSquareAccessVersion.counter.get()
        if (generation != savedGeneration) {
            savedGeneration = generation
            playState = null
            previewState = MixSquarePreview.controller.state.value.stateFor(postId)
            updatePlaybackState()
        }
    }

    override fun onDestroy() {
        // Listeners are removed before cancel. ValueAnimator.cancel delivers cancel and end
        // callbacks, and RevealAnimatorListener must not run on a destroyed activity.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = null
        // Invalidates any cover load still in flight, so its result fails isCurrentCover.
        requestGeneration.value += 1L
        handler.removeCallbacks(updateRunnable)
        bottomSheet?.dismiss()
        bottomSheet = null
        reportBinding = null
        // binding is lateinit, and everything below touches views.
        if (::binding.isInitialized) {
            binding.root.removeCallbacks(exitRunnable)
            binding.root.removeCallbacks(revealStartRunnable)
            binding.root.removeCallbacks(postEnterRunnable)
            binding.root.removeCallbacks(blurSetupRunnable)
            restoreLayerType()
            pendingCover = null
            pendingPost = null
            overScrollDecor?.detach()
            overScrollDecor = null
            binding.contentScroll.translationY = 0f
            binding.contentScroll.overScrollMode = View.OVER_SCROLL_NEVER
            BlurViewUtils.release(binding.footerBlurView)
            BlurViewUtils.release(binding.authorCapsuleBlur)
            // Glide rejects requests bound to an activity that is already destroyed, so the target
            // is cleared through the application context.
            Glide.with(applicationContext).clear(coverTarget)
        }
        super.onDestroy()
    }

    /**
     * With animate set and an existing background, the old and new drawables cross-fade over 420
     * ms. Otherwise, including when the view has no background yet, the new drawable is set at
     * once.
     */
    fun applyBackground(view: View, drawable: GradientDrawable, animate: Boolean) {
        val background = view.background
        if (animate && background != null) {
            val transition = TransitionDrawable(arrayOf<Drawable>(background, drawable))
            transition.isCrossFadeEnabled = true
            transition.startTransition(420)
            view.background = transition
            return
        }
        view.background = drawable
    }

    suspend fun playFull(post: MixSquarePostDto, requestedAt: Long) {
        // Any preview is stopped first, so preview audio and full playback never overlap.
        MixSquarePreview.controller.stop()
        // A request that cannot be built ends with a toast and no playback.
        val request = runCatching { buildFullPlaybackRequest(post, requestedAt) }.getOrElse {
            showToast(2131887033)
            return
        }
        val controller = MixPlaybackCoordinator.current
        if (controller == null) {
            showToast(2131886894)
            return
        }
        // Session snapshots are taken around play so the identity before and after can be
        // compared.
        val before = PlaybackSessions.snapshot()
        val outcome = controller.play(request)
        val after = PlaybackSessions.snapshot()
        // A failed command still falls through. The report check below needs outcome STARTED, so a
        // failure is never reported.
        if (outcome == MixPlaybackCommandOutcome.FAILED) {
            showToast(2131886893)
        }
        val beforeIdentity = before.current?.identity
        val afterIdentity = after.current?.identity
        val targetIdentity = request.identity
        // Only a play that actually switched the session to this post is reported
        if (outcome == MixPlaybackCommandOutcome.STARTED && beforeIdentity != targetIdentity &&
            afterIdentity == targetIdentity
        ) {
            // Each reported play gets a fresh random id and the current wall-clock time along with
            // the device id.
            val playRequest = MixSquarePlayRequestDto(
                post.postId,
                UUID.randomUUID().toString(),
                System.currentTimeMillis(),
                DeviceIdProvider.getDeviceId(),
            )
            viewModel.reportCommittedPlay(playRequest)
        }
    }

    /**
     * Builds the preview request first; a build failure ends with a toast.
     */
    suspend fun playPreview(post: MixSquarePostDto, startedAt: Long, durationMs: Long) {
        val request = runCatching { buildPreviewRequest(post, startedAt, durationMs) }.getOrElse {
            showToast(2131887033)
            return
        }
        val controller = MixPlaybackCoordinator.current
        // Full playback is paused only when the shared session is actually playing and a
        // coordinator exists.
        if (PlaybackSessions.snapshot().transport == PlaybackTransport.PLAYING && controller != null) {
            controller.pause(false)
        }
        // A false return from the preview controller only produces a toast. The button state
        // changes through preview state updates, not here.
        val started = MixSquarePreview.controller.play(request)
        if (!started) {
            showToast(2131886893)
        }
    }

    /**
     * Stale results (an older generation, another post, or a finishing activity) are ignored.
     * During the reveal phase the result is parked in pendingCover. While isEntering is still true
     * it is applied at once, because applyCover is what starts the reveal.
     */
    fun onCoverLoaded(result: CoverBitmapResult) {
        if (!isCurrentCover(result.generation, result.postId)) {
            return
        }
        if (isFinishingAnim && !isEntering) {
            pendingCover = result
            return
        }
        applyCover(result)
    }

    /**
     * Converts sourceRect into start values for a transform pivoted at the root's top-left. Each
     * axis gets its own scale. Example: a 300x400 source on a 1080x2400 root gives scaleFrom 0.278
     * and scaleTo 0.167, and at density 2.75 pivotScale is 39 / 0.167 ≈ 234. It returns false when
     * there is no rectangle or either size is zero.
     */
    fun prepareRevealGeometry(): Boolean {
        val rect = sourceRect ?: return false
        var prepared = false
        val root = binding.root
        if (root.width > 0 && root.height > 0 && rect.width() > 0 && rect.height() > 0) {
            val location = IntArray(2)
            root.getLocationOnScreen(location)
            scaleFrom = rect.width().toFloat() / root.width
            scaleTo = rect.height().toFloat() / root.height
            // Translations are measured from the root's own screen position, so the offsets stay
            // correct even when the window does not start at the screen origin.
            startTranslationX = rect.left.toFloat() - location[0]
            prepared = true
            startTranslationY = rect.top.toFloat() - location[1]
            // The floor of 0.1 keeps the corner radius bounded for very small source rectangles.
            val minScale = min(scaleFrom, scaleTo).coerceAtLeast(0.1f)
            pivotScale = dpToPx(14) / minScale
            root.pivotX = 0f
            root.pivotY = 0f
            root.outlineProvider = outlineProvider
        }
        return prepared
    }

    /**
     * Queues blur setup for the next animation frame. It is skipped during a reveal, after the
     * activity starts finishing, or when a setup is already queued.
     */
    fun scheduleBlurSetup() {
        if (::binding.isInitialized && !isRevealAnimating() && !isFinishing && !isDestroyed && !blurScheduled) {
            blurScheduled = true
            binding.root.postOnAnimation(blurSetupRunnable)
        }
    }

    /**
     * Undoes enableHardwareLayer and clears the saved type, so the next enableHardwareLayer
     * records a fresh original.
     */
    fun restoreLayerType() {
        layerType?.let { type ->
            binding.root.setLayerType(type, null)
        }
        layerType = null
    }

    fun renderInteractions(state: MixSquareInteractionState) {
        val binding = binding
        // The state is stored even when drawing is deferred, so toggleInteraction always checks
        // the latest pending flags.
        interactionState = state
        if (isFinishingAnim && !isEntering) return
        // The play count prefers the interaction state, then the post, then 0.
        val playCount = state.playCount ?: post?.playCount ?: 0L
        binding.playCountText.text = getString(R.string.mix_square_play_count_value, formatMixSquareCount(playCount))
        val favoriteCount = state.favoriteCount
        // A positive count shows as a number. Zero or below shows the plain action label.
        val favoriteText = if (favoriteCount > 0L) {
            formatMixSquareCount(favoriteCount)
        } else {
            getString(R.string.label_favorite)
        }
        val favoriteView = binding.primaryActionView
        favoriteView.bind(MixActionToken.FAVORITE, state.isFavorited, favoriteText, favoriteCount)
        val likeCount = state.likeCount
        val likeText = if (likeCount > 0L) {
            formatMixSquareCount(likeCount)
        } else {
            getString(R.string.label_like)
        }
        val likeView = binding.secondaryActionView
        likeView.bind(MixActionToken.LIKE, state.isLiked, likeText, likeCount)
        // While a toggle is pending, its view is disabled and dimmed to 0.62 alpha, which also
        // blocks repeat taps.
        val favoritePending = state.isFavoritePending
        favoriteView.isEnabled = !favoritePending
        val likePending = state.isLikePending
        likeView.isEnabled = !likePending
        favoriteView.alpha = if (favoritePending) 0.62f else 1f
        likeView.alpha = if (likePending) 0.62f else 1f
    }

    fun updatePlaybackState() {
        // Nothing is drawn during the reveal phase or before a post is known.
        if (isFinishingAnim && !isEntering) return
        val post = post ?: return
        val binding = binding
        val isMember = isMember
        val playState = playState
        val preview = previewState
        val formal = playbackSession
        val requestPending = isPlayRequestPending
        val trimmedId = post.postId.trim()
        // require throws IllegalArgumentException for a blank id. The identity string must match
        // the one the shared playback session uses for this post.
        require(trimmedId.isNotEmpty()) { "postId must not be blank" }
        val identity = "square:$trimmedId"
        // With preview state present, the button is always in preview mode. Otherwise preview
        // applies when the plan says PREVIEW, or when the post is gated (membershipRequired, or
        // tier PREMIUM or MEMBER in any case) and the user is neither a member nor the owner with
        // full access.
        val isPreview = if (preview == null) {
            val mode = playState?.plan?.mode
            !(mode != MixSquarePlayMode.PREVIEW &&
                (!post.membershipRequired && !post.accessTier.equals("PREMIUM", ignoreCase = true) &&
                    !post.accessTier.equals("MEMBER", ignoreCase = true) || isMember || post.ownerFullAccess))
        } else {
            true
        }
        val previewStatus = preview?.status
        // The first matching branch wins. Any pending or resolving request shows PREPARING even if
        // audio is playing. Preview status outranks the shared session, BUFFERING shows as paused,
        // and a session holding this identity without playing shows as PAUSED.
        val transport = when {
            requestPending || playState?.isResolving == true || isPreparingIdentity(formal, identity) ||
                previewStatus == MixSquarePreviewStatus.PREPARING -> MixSquareDetailPlaybackTransport.PREPARING
            previewStatus == MixSquarePreviewStatus.PLAYING -> MixSquareDetailPlaybackTransport.PLAYING
            previewStatus == MixSquarePreviewStatus.PAUSED || previewStatus == MixSquarePreviewStatus.BUFFERING ->
                MixSquareDetailPlaybackTransport.PAUSED
            previewStatus == MixSquarePreviewStatus.COMPLETED -> MixSquareDetailPlaybackTransport.IDLE
            isPlayingIdentity(formal, identity) -> MixSquareDetailPlaybackTransport.PLAYING
            formal.current?.identity == identity -> MixSquareDetailPlaybackTransport.PAUSED
            else -> MixSquareDetailPlaybackTransport.IDLE
        }
        // The duration falls back in order: preview state, then the plan's positive
        // previewDurationMs, then positive previewDurationSeconds times 1000 (45 becomes 45000),
        // then 90000.
        val durationMs = if (preview != null) {
            preview.durationMs
        } else {
            playState?.plan?.previewDurationMs?.takeIf { it > 0L }
                ?: post.previewDurationSeconds?.takeIf { it > 0 }?.let { it * 1000L }
                ?: 90000L
        }
        // A completed preview shows its full duration again, so the countdown resets. Otherwise
        // remaining time is duration minus position, floored at 0.
        val remainingMs = if (preview != null) {
            if (preview.status != MixSquarePreviewStatus.COMPLETED) {
                (preview.durationMs - preview.positionMs).coerceAtLeast(0L)
            } else {
                preview.durationMs
            }
        } else {
            durationMs
        }
        // The fill fraction is the elapsed share. Example: duration 90000 with 60000 remaining
        // gives 0.333. Full mode always uses 0.
        val previewProgress = if (isPreview && durationMs > 0L) {
            ((durationMs - remainingMs).toFloat() / durationMs).coerceIn(0f, 1f)
        } else {
            0f
        }
        val mode = if (isPreview) MixSquareDetailPlaybackMode.PREVIEW else MixSquareDetailPlaybackMode.FULL

        val view = binding.playbackView
        val previewMode = mode == MixSquareDetailPlaybackMode.PREVIEW
        val preparing = transport == MixSquareDetailPlaybackTransport.PREPARING
        val playing = transport == MixSquareDetailPlaybackTransport.PLAYING
        // Preview mode widens the button to 124 dp with smaller icon and spinner; full mode is a
        // 50 dp square.
        val widthDp = if (previewMode) 124 else 50
        val layoutParams = view.layoutParams ?: ViewGroup.MarginLayoutParams(view.dp(widthDp), view.dp(50))
        layoutParams.width = view.dp(widthDp)
        layoutParams.height = view.dp(50)
        view.layoutParams = layoutParams
        val iconSize = if (previewMode) 17 else 23
        val spinnerSize = if (previewMode) 17 else 22
        val spinner = view.loadingIndicator
        spinner.updateLayoutParams<LinearLayout.LayoutParams> {
            width = view.dp(spinnerSize)
            height = view.dp(spinnerSize)
        }
        val icon = view.icon
        icon.updateLayoutParams<LinearLayout.LayoutParams> {
            width = view.dp(iconSize)
            height = view.dp(iconSize)
        }
        spinner.visibility = if (preparing) View.VISIBLE else View.GONE
        icon.visibility = if (preparing) View.GONE else View.VISIBLE
        icon.setImageResource(if (playing) 2131231137 else 2131231282)
        view.previewLabel.visibility = if (previewMode) View.VISIBLE else View.GONE
        val remainingText = view.remainingText
        remainingText.visibility = if (previewMode) View.VISIBLE else View.GONE
        remainingText.text = formatDuration(remainingMs)
        view.container.background = ColorDrawable(Color.parseColor(if (previewMode) "#7A0C182B" else "#1AFFFFFF"))
        view.progressTrack.background =
            view.roundedBackground(0, Color.parseColor(if (previewMode) "#A3F4D9A7" else "#94F4D9A7"))
        // A non-finite fraction shows no fill. The fill view is hidden whenever there is nothing
        // to draw.
        val fill = if (previewMode && previewProgress.isFinite()) previewProgress.coerceIn(0f, 1f) else 0f
        view.progressFraction = fill
        view.progressFill.visibility = if (!previewMode || !(fill > 0f)) View.GONE else View.VISIBLE
        view.layoutProgressFill()
        view.isEnabled = !preparing
        view.alpha = if (preparing) 0.72f else 1f
        // The accessibility text follows the same priority as the icon: preparing, then playing,
        // then preview with remaining time, then the full-play label.
        view.contentDescription = when {
            preparing -> view.context.getString(2131886181)
            playing -> view.context.getString(2131886890)
            previewMode -> view.context.getString(2131886770, formatDuration(remainingMs))
            else -> view.context.getString(2131886891)
        }
        // Size and visibility changes above are applied in a single layout pass.
        view.requestLayout()
    }

    fun handlePost(post: MixSquarePostDto) {
        val binding = binding
        // During the reveal phase the post is parked. An equal post clears any parked one, so a
        // later flush cannot redraw stale data.
        if (isFinishingAnim && !isEntering) {
            pendingPost = if (post == this.post) null else post
            return
        }
        // An equal post is a no-op. previous is kept so tag and recipe rows are rebuilt only when
        // those lists differ.
        if (this.post == post) return
        val previous = this.post
        this.post = post
        val locale = Locale.getDefault()
        val publishedAt = post.publishedAt?.trim()?.takeIf { it.isNotEmpty() }
        val publishedDate = if (publishedAt != null) {
            // Each pattern is tried strictly in UTC, and the first that parses wins. The output
            // formatter keeps the device's default time zone, so the shown day follows local time.
            // Unparseable or blank input hides the date row.
            val date = publishedAtPatterns.firstNotNullOfOrNull { pattern ->
                runCatching {
                    val format = SimpleDateFormat(pattern, Locale.US)
                    format.isLenient = false
                    format.timeZone = TimeZone.getTimeZone("UTC")
                    format.parse(publishedAt)
                }.getOrNull()
            }
            date?.let { SimpleDateFormat("yyyy.MM.dd", locale).format(it) }
        } else {
            null
        }
        val fallbackAuthor = getString(2131886753)
        var badge: String? = getString(2131886889)
        // Official posts show the app name and never a level; an official badge text replaces the
        // default badge only when non-blank. Non-official posts fall back to a default name when
        // blank and show no badge.
        val isOfficial = post.authorType.equals("OFFICIAL", ignoreCase = true)
        var authorName = appName
        if (!isOfficial) {
            authorName = post.authorName.trim()
            if (authorName.isBlank()) {
                authorName = fallbackAuthor
            }
        }
        var levelName: String? = post.authorLevelName.trim()
        if (isOfficial || levelName.isNullOrEmpty()) {
            levelName = null
        }
        if (isOfficial) {
            val officialBadge = post.officialBadge.trim()
            if (!officialBadge.isBlank()) {
                badge = officialBadge
            }
        } else {
            badge = null
        }
        // The avatar key is uppercased, so "level_3" reads as 3. Without a numeric LEVEL_ suffix,
        // authorLevel is used, then 1. The level is clamped to 1..8, so "LEVEL_12" maps to level
        // 8.
        val avatarKey = post.authorAvatarKey.trim().uppercase(Locale.US)
        val avatarRes = if (avatarKey == "CLOUDSLEEP_LOGO") {
            2131231286
        } else {
            val level = avatarKey.removePrefix("LEVEL_").toIntOrNull() ?: post.authorLevel ?: 1
            when (level.coerceIn(1, 8)) {
                2 -> 2131231181
                3 -> 2131231182
                4 -> 2131231183
                5 -> 2131231184
                6 -> 2131231185
                7 -> 2131231186
                8 -> 2131231187
                else -> 2131231180
            }
        }
        var title = post.title.trim()
        if (title.isBlank()) {
            title = getString(2131887056)
        }
        binding.recipeTitleText.text = title
        binding.authorAvatar.setImageResource(avatarRes)
        binding.authorName.text = authorName
        binding.authorLevel.text = levelName ?: ""
        binding.authorLevel.visibility = if (levelName != null) View.VISIBLE else View.GONE
        binding.officialBadge.text = badge ?: ""
        binding.officialBadge.visibility = if (badge != null) View.VISIBLE else View.GONE
        // The capsule is re-measured after the new texts are laid out. The check skips the work if
        // another post replaced this one before the message ran.
        binding.authorCapsule.post {
            if (this.post == post) onLayoutChanged()
        }
        // A known interaction play count outranks the count carried by the post.
        val interaction = viewModel.interactions.value[MixSquareInteractionKey(viewModel.ownerKey, post.postId)]
        val playCount = interaction?.playCount ?: post.playCount
        binding.playCountText.text = getString(R.string.mix_square_play_count_value, formatMixSquareCount(playCount))
        // Uses the same gating rule as the preview decision in updatePlaybackState.
        val isPremium = post.membershipRequired || post.accessTier.equals("PREMIUM", ignoreCase = true) ||
            post.accessTier.equals("MEMBER", ignoreCase = true)
        binding.accessText.setText(if (isPremium) 2131886798 else 2131886796)
        binding.accessText.setTextColor(Color.parseColor(if (isPremium) "#F4D9A7" else "#B8E0D2"))
        binding.publishedAtText.visibility = if (publishedDate != null) View.VISIBLE else View.GONE
        binding.publishedAtText.text = if (publishedDate != null) {
            val text = getString(2131886766, publishedDate)
            // The text before the date and the date itself get different colours. If the formatted
            // string does not contain the date verbatim, it stays plain.
            val dateStart = text.indexOf(publishedDate)
            if (dateStart >= 0) {
                SpannableString(text).apply {
                    setSpan(ForegroundColorSpan(Color.parseColor("#B6C1D1")), 0, dateStart, 33)
                    setSpan(ForegroundColorSpan(Color.parseColor("#DCE3EC")), dateStart, length, 33)
                }
            } else {
                text
            }
        } else {
            ""
        }
        // Chips are rebuilt only when the tag list changed, including the first render when
        // previous is null. Blank names are dropped, and duplicates are removed by id and name
        // together.
        if (previous?.tags != post.tags) {
            val tagFlow = this.binding.tagFlow
            tagFlow.removeAllViews()
            val tags = post.tags
                .filter { !it.name.isBlank() }
                .distinctBy { Pair(it.tagId, it.name) }
            for (tag in tags) {
                val chip = TextView(this)
                chip.text = "# " + tag.name.trim()
                chip.textSize = 10f
                chip.setTextColor(Color.parseColor("#F2D79E"))
                chip.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                chip.gravity = 17
                chip.includeFontPadding = false
                chip.setPadding(dpToPx(11), 0, dpToPx(11), 0)
                val fillColor = Color.parseColor("#1CF4D9A7")
                val strokeColor = Color.parseColor("#4DF4D9A7")
                // A radius of half the 28 dp chip height gives a pill shape. The stroke is at
                // least 1 px even on low-density screens.
                val radius = dpToPx(14)
                val background = GradientDrawable()
                background.cornerRadius = radius.toFloat()
                background.setColor(fillColor)
                val strokeWidth = (resources.displayMetrics.density * 0.7f).roundToInt().coerceAtLeast(1)
                background.setStroke(strokeWidth, strokeColor)
                chip.background = background
                val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(28))
                params.topMargin = dpToPx(8)
                tagFlow.addView(chip, params)
            }
            tagFlow.visibility = if (tagFlow.childCount > 0) View.VISIBLE else View.GONE
        }
        binding.descriptionText.text = post.description.trim()
        binding.descriptionText.visibility = if (!post.description.isBlank()) View.VISIBLE else View.GONE
        binding.recipeCountText.text = getString(2131886771, post.recipe.size)
        // Rows are rebuilt only when the recipe list changed. The count text above is refreshed on
        // every render.
        if (previous?.recipe != post.recipe) {
            val recipe = post.recipe
            val recipeList = this.binding.recipeList
            recipeList.removeAllViews()
            recipe.forEachIndexed { index, item ->
                val itemBinding = ItemMixSquareDetailRecipeBinding.inflate(layoutInflater, recipeList, false)
                // Volume is clamped to 0..1 before conversion, so 0.374 becomes 37 and anything
                // above 1 becomes 100.
                val volumePercent = (item.volume.coerceIn(0f, 1f) * 100).roundToInt()
                itemBinding.recipeName.text = item.audioName
                // The mode match ignores case; unknown modes get a default label.
                itemBinding.recipeFrequency.text = when (item.frequencyMode.lowercase(Locale.ROOT)) {
                    "occasional" -> getString(2131886734)
                    "sparse" -> getString(2131886735)
                    "frequent" -> getString(2131886733)
                    else -> getString(2131886948)
                }
                itemBinding.recipeVolumeText.text = getString(2131887059, volumePercent)
                itemBinding.recipeVolume.setProgress(volumePercent)
                val iconBackground = GradientDrawable()
                iconBackground.cornerRadius = dpToPx(16).toFloat()
                // A blank or unparseable colour falls back to the same default instead of
                // throwing.
                val iconColor = runCatching {
                    Color.parseColor(item.bgIconColor?.takeIf { !it.isBlank() } ?: "#314B70")
                }.getOrDefault(Color.parseColor("#314B70"))
                iconBackground.setColor(iconColor)
                val strokeWidth = (recipeList.resources.displayMetrics.density * 0.8f).roundToInt().coerceAtLeast(1)
                iconBackground.setStroke(strokeWidth, Color.parseColor("#2EFFFFFF"))
                itemBinding.recipeIcon.background = iconBackground
                val iconSrc = item.iconSrc
                val iconUrl = item.iconUrl
                // A bundled drawable wins over a remote image
                val icon: RecipeIcon = listOfNotNull(iconSrc, iconUrl)
                    .firstNotNullOfOrNull { name ->
                        AudioIcons.resolveIconRes(this, name).takeIf { it != 0 }?.let { RecipeIcon.Resource(it) }
                    }
                    ?: listOfNotNull(iconUrl, iconSrc).firstOrNull { AudioIcons.isRemoteIcon(it) }
                        ?.let { RecipeIcon.Remote(it) }
                    ?: RecipeIcon.None
                val iconView = itemBinding.recipeIcon
                when (icon) {
                    is RecipeIcon.Resource -> iconView.setImageResource(icon.resId)
                    is RecipeIcon.Remote -> Glide.with(iconView)
                        .load(icon.url)
                        .placeholder(2131231279)
                        .error(2131231279)
                        .into(iconView)
                    RecipeIcon.None -> iconView.setImageResource(2131231279)
                }
                val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(78))
                // Every row except the last gets a 10 dp gap below it.
                if (index < recipe.lastIndex) {
                    params.bottomMargin = dpToPx(10)
                }
                recipeList.addView(itemBinding.root, params)
            }
        }
        val coverSource = resolveCoverImage(post)
        // A NUL separator keeps type and value from running together. Posts without a cover get a
        // per-post key, so switching between two coverless posts still counts as a change.
        val key = if (coverSource != null) {
            "${coverSource.type}\u0000${coverSource.value}"
        } else {
            "missing:${post.postId}"
        }
        if (coverKey != key) {
            coverKey = key
            // A new source resets readiness and drops any load still in flight for the previous
            // key.
            coverReady = false
            Glide.with(this).clear(coverTarget)
            val cache = MixSquarePalettes.cache
            val cachePostId = post.postId
            val cached = synchronized(cache) {
                cache.palettes[cachePostId]
            }
            // A cached palette is shown at once, faded only outside a reveal. Without one, the
            // default is shown until applyCover computes a palette.
            applyPalette(cached ?: MixSquareDetailPalette.DEFAULT, cached != null && !isRevealAnimating())
            // The new generation and post id are stamped on the target before the request starts,
            // so the callback can be checked with isCurrentCover.
            requestGeneration.value += 1L
            val generation = requestGeneration.value
            coverTarget.generation = generation
            coverTarget.postId = post.postId
            if (coverSource == null) {
                this.binding.coverImage.visibility = View.GONE
                this.binding.coverPlaceholder.visibility = View.VISIBLE
                coverReady = true
                val root = this.binding.root
                // Without a cover there is nothing to wait for, so the reveal is kicked off just
                // before the next draw.
                OneShotPreDrawListener.add(root, RevealStartRunnable(root, this, 1))
            } else {
                // The size is capped at 1080x1600 and at least 1 px per side. Hardware bitmaps are
                // disallowed because applyCover reads pixels with getPixels, which hardware
                // bitmaps do not support. The disk cache is skipped.
                Glide.with(this)
                    .asBitmap()
                    .load(coverSource.toModel())
                    .override(
                        resources.displayMetrics.widthPixels.coerceIn(1, 1080),
                        resources.displayMetrics.heightPixels.coerceIn(1, 1600),
                    )
                    .fitCenter()
                    .disallowHardwareConfig()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(coverTarget)
            }
        }
        // Interactions are re-rendered last, so counts stored under the new post's key replace the
        // values drawn from the post.
        updatePlaybackState()
        val latestInteraction = viewModel.interactions.value[MixSquareInteractionKey(viewModel.ownerKey, post.postId)]
        if (latestInteraction != null) {
            renderInteractions(latestInteraction)
        }
    }

    /**
     * While a report is submitting, the sheet cannot be cancelled and its controls are disabled.
     * It does nothing if no sheet is open.
     */
    fun setReportSubmitting(submitting: Boolean) {
        val dialog = bottomSheet ?: return
        val reportBinding = reportBinding ?: return
        val enabled = !submitting
        dialog.setCancelable(enabled)
        dialog.setCanceledOnTouchOutside(enabled)
        reportBinding.cancelButton.isEnabled = enabled
        reportBinding.reasonGroup.isEnabled = enabled
        val submitButton = reportBinding.submitButton
        submitButton.isEnabled = enabled
        submitButton.alpha = if (submitting) 0.7f else 1f
        submitButton.setText(if (submitting) 2131887051 else 2131887050)
    }

    /**
     * Snaps the root to its final full-screen state and clears every reveal flag. Removing
     * postEnterRunnable before posting it keeps at most one copy queued.
     */
    fun finishEnter() {
        setViewProgressTransform(1f)
        binding.root.clipToOutline = false
        binding.root.alpha = 1f
        binding.headerRow.alpha = 1f
        isExiting = false
        isFinishingAnim = false
        restoreLayerType()
        // The palette colour withheld during the reveal is applied now.
        window.navigationBarColor = navBarColor
        binding.root.removeCallbacks(postEnterRunnable)
        binding.root.postOnAnimation(postEnterRunnable)
    }

    fun animateEnter(force: Boolean) {
        // It runs only while entering and alive, and only when forced or when both the post and
        // the cover are ready. Otherwise it returns, and a later applyCover or layout callback
        // tries again.
        if (isEntering && !isFinishing && !isDestroyed && (force || post != null && coverReady)) {
            if (!binding.root.isLaidOut) {
                val root = binding.root
                if (root.isLaidOut && !root.isLayoutRequested) {
                    animateEnter(force)
                    return
                }
                root.addOnLayoutChangeListener(RevealLayoutListener(this, force))
                return
            }
            // If geometry cannot be computed, the screen simply appears at full size.
            if (!prepareRevealGeometry()) {
                isEntering = false
                isFinishingAnim = false
                finishEnter()
                return
            }
            // This switch starts the reveal phase: handlePost, onCoverLoaded and
            // renderInteractions now defer their work. Removing exitRunnable cancels the 120 ms
            // fallback queued in onCreate.
            isEntering = false
            isFinishingAnim = true
            binding.root.removeCallbacks(exitRunnable)
            // Blur is released before scaling and re-attached later through scheduleBlurSetup.
            releaseBlur()
            enableHardwareLayer()
            setViewProgressTransform(0f)
            binding.root.postOnAnimation(revealStartRunnable)
        }
    }

    fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    /**
     * It ignores taps before any interaction state exists and while the chosen action is still
     * pending.
     */
    fun toggleInteraction(favorite: Boolean) {
        val state = interactionState
        if (state == null || favorite && state.isFavoritePending || !favorite && state.isLikePending) {
            return
        }
        val onResult = ToggleResultHandler(this)
        if (favorite) {
            viewModel.toggleFavorite(postId, onResult)
            return
        }
        viewModel.toggleLike(postId, onResult)
    }

    /**
     * The original layer type is saved only on the first call. A second call during the same
     * animation does not overwrite it with the hardware type.
     */
    fun enableHardwareLayer() {
        if (layerType == null && binding.root.isHardwareAccelerated) {
            layerType = binding.root.layerType
            binding.root.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        }
    }

    /**
     * Animates from the current progress, so interrupting a running reveal reverses it smoothly.
     * Old listeners are removed before cancel so their end callback does not fire.
     */
    fun animate(target: Float, animateOut: Boolean) {
        val start = progress
        animator?.removeAllListeners()
        animator?.cancel()
        val delta = target - start
        // A distance under 0.001 completes at once: finish for an exit, finishEnter for an enter.
        if (abs(delta) < 0.001f) {
            if (animateOut) {
                finishWithoutAnimation()
                return
            }
            finishEnter()
            return
        }
        val interpolator = AnimationUtils.loadInterpolator(this, android.R.interpolator.fast_out_slow_in)
        val exitInterpolator = ExitInterpolator(interpolator)
        val valueAnimator = ValueAnimator.ofFloat(start, target)
        // Duration scales with the distance, 380 ms for a full sweep with an 80 ms floor. Example:
        // exiting from 0.6 takes 228 ms.
        valueAnimator.duration = (abs(delta) * 380f).toLong().coerceAtLeast(80L)
        valueAnimator.interpolator = if (animateOut) exitInterpolator else interpolator
        valueAnimator.addUpdateListener(RevealUpdateListener(this))
        valueAnimator.addListener(RevealAnimatorListener(this, animateOut))
        valueAnimator.start()
        animator = valueAnimator
    }

    fun applyCover(result: CoverBitmapResult) {
        // Checked again because a parked result may be applied after newer loads have started.
        if (!isCurrentCover(result.generation, result.postId)) return
        val bitmap = result.bitmap
        binding.coverImage.setImageBitmap(bitmap)
        binding.coverImage.visibility = if (bitmap != null) View.VISIBLE else View.GONE
        binding.coverPlaceholder.visibility = if (bitmap == null) View.VISIBLE else View.GONE
        val palette = if (bitmap != null) {
            // Bucket a 16x16 thumbnail into a 3-bit-per-channel histogram
            val scaled = Bitmap.createScaledBitmap(bitmap, 16, 16, true)
            val pixels = IntArray(256)
            scaled.getPixels(pixels, 0, 16, 0, 0, 16, 16)
            if (scaled != bitmap) {
                scaled.recycle()
            }
            val buckets = LinkedHashMap<Int, ColorBucket>()
            for (i in 0 until 256) {
                val pixel = pixels[i]
                // Pixels with alpha below 32 are ignored. Each channel keeps its top three bits,
                // giving 512 buckets. Example: RGB 200,100,40 maps to 6,3,1, which gives key 409.
                if ((pixel ushr 24 and 0xff) >= 32) {
                    val red = pixel ushr 16 and 0xff
                    val green = pixel ushr 8 and 0xff
                    val blue = pixel and 0xff
                    val key = (red / 32 shl 6) or (green / 32 shl 3) or (blue / 32)
                    val bucket = buckets.getOrPut(key) { ColorBucket() }
                    bucket.red += red.toLong()
                    bucket.green += green.toLong()
                    bucket.blue += blue.toLong()
                    bucket.count += 1L
                }
            }
            // Each bucket becomes its average colour. Only the first eight after sorting are
            // scored.
            val colors = buckets.values
                .sortedWith(ColorBucketComparator())
                .take(8)
                .map { bucket ->
                    val count = bucket.count
                    rgbColor((bucket.red / count).toInt(), (bucket.green / count).toInt(), (bucket.blue / count).toInt())
                }
            val size = colors.size.coerceAtLeast(1)
            var bestScore = -1f
            var best: Int? = null
            // Near-grey colours (saturation under 0.12) and near-black or near-white ones
            // (lightness outside 0.08..0.9) are skipped. The score mixes list rank, saturation and
            // closeness to mid-lightness. Example: index 0 of 8 with saturation 0.6 and lightness
            // 0.5 scores 0.15 + 0.258 + 0.42 = 0.828. A tie keeps the earlier colour.
            colors.forEachIndexed { index, color ->
                val hsl = toHsl(color)
                val saturation = hsl.saturation
                if (!(saturation < 0.12f)) {
                    val lightness = hsl.lightness
                    if (!(lightness < 0.08f) && !(lightness > 0.9f)) {
                        val rank = 1f - index.toFloat() / size
                        val balance = (abs(lightness - 0.5f) / 0.5f).coerceAtMost(1f)
                        val score = (1f - balance) * 0.15f + (saturation * 0.43f + rank * 0.42f)
                        if (score > bestScore) {
                            best = color
                            bestScore = score
                        }
                    }
                }
            }
            val accent = best
            val extracted = if (accent != null) {
                val hsl = toHsl(accent)
                val saturation = hsl.saturation
                val lightness = hsl.lightness
                if (!(saturation < 0.12f) && !(lightness < 0.08f) && !(lightness > 0.9f)) {
                    // The accent hue is kept and its saturation remapped. Example: 0.6 becomes
                    // 0.572, the middle tone gets 0.446 and the deep tone 0.332. The three
                    // lightness values are fixed at 0.23, 0.135 and 0.055.
                    val adjusted = (saturation * 0.82f + 0.08f).coerceIn(0.28f, 0.68f)
                    val hue = hsl.hue
                    val base = hslToColor(hue, adjusted, 0.23f)
                    val middle = hslToColor(hue, (0.78f * adjusted).coerceIn(0.22f, 0.52f), 0.135f)
                    val deep = hslToColor(hue, (adjusted * 0.58f).coerceIn(0.16f, 0.38f), 0.055f)
                    MixSquareDetailPalette(
                        withAlpha(0f, base),
                        withAlpha(0.9f, base),
                        base,
                        middle,
                        deep,
                        withAlpha(0f, middle),
                        withAlpha(0.94f, middle),
                        deep,
                    )
                } else {
                    MixSquareDetailPalette.DEFAULT
                }
            } else {
                MixSquareDetailPalette.DEFAULT
            }
            extracted ?: MixSquareDetailPalette.DEFAULT
        } else {
            MixSquareDetailPalette.DEFAULT
        }
        // Only palettes from real bitmaps are cached, under the same lock handlePost reads with. A
        // blank post id is never used as a key.
        if (bitmap != null) {
            val cache = MixSquarePalettes.cache
            val cachePostId = result.postId
            synchronized(cache) {
                if (!cachePostId.isBlank()) {
                    cache.palettes[cachePostId] = palette
                }
            }
        }
        // The palette fades in unless a reveal is running. If the screen is still waiting to
        // enter, the reveal starts just before the next draw.
        applyPalette(palette, !isRevealAnimating())
        scheduleBlurSetup()
        coverReady = true
        if (isEntering) {
            val root = binding.root
            OneShotPreDrawListener.add(root, RevealStartRunnable(root, this, 0))
        }
    }

    fun setViewProgressTransform(value: Float) {
        // Input is clamped to 0..1. Scale moves linearly per axis: with scaleFrom 0.278, progress
        // 0.5 gives scaleX 0.639. Translation shrinks to 0 at full progress.
        val clamped = value.coerceIn(0f, 1f)
        progress = clamped
        val remaining = 1f - clamped
        val root = binding.root
        root.scaleX = 1f - (1f - scaleFrom) * remaining
        root.scaleY = 1f - (1f - scaleTo) * remaining
        root.translationX = startTranslationX * remaining
        root.translationY = startTranslationY * remaining
        // Smoothstep fades for the content and the header row
        val contentFade = ((clamped - 0f) / 0.12f).coerceIn(0f, 1f)
        root.alpha = (3f - contentFade * 2f) * (contentFade * contentFade)
        val headerFade = ((clamped - 0.8f) / 0.13999999f).coerceIn(0f, 1f)
        binding.headerRow.alpha = (3f - headerFade * 2f) * (headerFade * headerFade)
        // Clipping is on only while the transform is visibly incomplete. invalidateOutline makes
        // the outline provider pick up the new radius each frame.
        cornerRadius = pivotScale * remaining
        binding.root.clipToOutline = clamped < 0.999f
        binding.root.invalidateOutline()
    }

    fun applyPalette(palette: MixSquareDetailPalette, animate: Boolean) {
        // It does nothing before inflation or when the palette is unchanged, which also stops
        // repeated cross-fades.
        if (::binding.isInitialized && currentPalette != palette) {
            currentPalette = palette
            val orientation = GradientDrawable.Orientation.TOP_BOTTOM
            applyBackground(
                binding.backgroundGradient,
                GradientDrawable(orientation, intArrayOf(palette.base, palette.base, palette.baseMiddle, palette.baseEnd)),
                animate,
            )
            applyBackground(
                binding.topGradient,
                GradientDrawable(orientation, intArrayOf(palette.topStart, palette.topEnd, palette.base)),
                animate,
            )
            applyBackground(
                binding.bottomScrim,
                GradientDrawable(orientation, intArrayOf(palette.bottomStart, palette.bottomMiddle, palette.bottomEnd)),
                animate,
            )
            navBarColor = palette.bottomEnd
            // During a reveal the window colour is left alone. finishEnter applies navBarColor
            // afterwards.
            if (!isRevealAnimating()) {
                window.navigationBarColor = navBarColor
            }
            scheduleBlurSetup()
        }
    }

    fun blurIfNeeded() {
        val binding = binding
        // On API 31 and above, setup runs once until releaseBlur clears blurAttached. Below that
        // it may run again on each call. All three views must already have a width, or nothing
        // happens and blurAttached stays false.
        if (!isRevealAnimating() && !isFinishing && !isDestroyed &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !blurAttached)
        ) {
            val footerBlur = binding.footerBlurView
            if (footerBlur.width > 0) {
                val capsuleBlur = binding.authorCapsuleBlur
                if (capsuleBlur.width > 0) {
                    val target = binding.blurTarget
                    if (target.width > 0) {
                        BlurViewUtils.setup(footerBlur, target, 30f)
                        BlurViewUtils.setup(capsuleBlur, target, 22f)
                        blurAttached = true
                    }
                }
            }
        }
    }

    /**
     * Sizes the author capsule to its content, capped by the space beside the header controls.
     * Example at density 2 with a 1080 px root: the cap is 916, chrome is 130, name 200 plus badge
     * 100 plus a 12 px gap gives 312, and level 150. The capsule becomes 442 and the name gets at
     * most 200.
     */
    fun onLayoutChanged() {
        val binding = binding
        val root = binding.root
        // Skipped until the root has been measured.
        if (root.width <= 0) return
        var capsuleWidth = root.width - dpToPx(28) - dpToPx(44) - dpToPx(10)
        val avatarGap = dpToPx(4)
        val withAvatar = dpToPx(38) + avatarGap
        val withSpacing = dpToPx(9) + withAvatar
        var chromeWidth = dpToPx(14) + withSpacing
        val badge = binding.officialBadge
        val badgeWidth: Int? = if (badge.visibility == View.VISIBLE) {
            ceil(badge.paint.measureText(badge.text.toString())).toInt() + badge.paddingLeft + badge.paddingRight
        } else {
            null
        }
        val level = binding.authorLevel
        val levelWidth: Int? = level.takeIf { it.visibility == View.VISIBLE }
            ?.let { ceil(it.paint.measureText(it.text.toString())).toInt() }
        val name = binding.authorName
        val nameWidth = ceil(name.paint.measureText(name.text.toString())).toInt()
        val badgeGap = dpToPx(6)
        chromeWidth = chromeWidth.coerceAtLeast(0)
        capsuleWidth = capsuleWidth.coerceAtLeast(chromeWidth)
        val badgeSpace = if (badgeWidth == null) 0 else badgeWidth.coerceAtLeast(0) + badgeGap.coerceAtLeast(0)
        val nameRowWidth = nameWidth.coerceAtLeast(0) + badgeSpace
        val levelSpace = levelWidth?.coerceAtLeast(0) ?: 0
        val desiredWidth = max(nameRowWidth, levelSpace) + chromeWidth
        if (desiredWidth <= capsuleWidth) {
            capsuleWidth = desiredWidth
        }
        val metadataWidth = (capsuleWidth - chromeWidth).coerceAtLeast(0)
        name.maxWidth = (metadataWidth - badgeSpace).coerceAtLeast(0)
        level.maxWidth = metadataWidth
        val metadata = binding.authorMetadata
        // Setting layout params requests another layout, so a width that has not changed is left
        // alone.
        if (metadata.layoutParams.width != metadataWidth) {
            metadata.updateLayoutParams<LinearLayout.LayoutParams> {
                width = metadataWidth
            }
        }
        val capsule = binding.authorCapsule
        if (capsule.layoutParams.width != capsuleWidth) {
            capsule.updateLayoutParams<LinearLayout.LayoutParams> {
                width = capsuleWidth
            }
        }
    }

    /**
     * Clears both blur flags, so a later scheduleBlurSetup or blurIfNeeded can set the blur up
     * again.
     */
    fun releaseBlur() {
        if (!::binding.isInitialized) return
        binding.root.removeCallbacks(blurSetupRunnable)
        blurScheduled = false
        blurAttached = false
        BlurViewUtils.release(binding.footerBlurView)
        BlurViewUtils.release(binding.authorCapsuleBlur)
    }

    /**
     * The root is hidden and the window animation suppressed, so the screen disappears at once.
     */
    fun finishWithoutAnimation() {
        if (::binding.isInitialized) {
            binding.root.alpha = 0f
            restoreLayerType()
        }
        finish()
        overridePendingTransition(0, 0)
    }

    fun handleBack() {
        // An open report sheet takes the back press. While a report is submitting, back does
        // nothing at all.
        val dialog = bottomSheet?.takeIf { it.isShowing }
        if (dialog != null) {
            if (!viewModel.isSubmittingReport.get()) {
                dialog.dismiss()
            }
            return
        }
        if (isExiting || isFinishing || isDestroyed) return
        // The animated exit needs a source rectangle, enabled animators and a laid-out root.
        // Otherwise the screen finishes at once.
        if (sourceRect != null &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) &&
            binding.root.isLaidOut
        ) {
            // If the reveal has not started yet, there is nothing to reverse.
            if (isEntering) {
                isEntering = false
                finishWithoutAnimation()
                return
            }
            // Outside a running reveal, geometry is recomputed from the current layout. During a
            // reveal, the existing values are reused so the animation reverses from where it is.
            if (!isFinishingAnim && !prepareRevealGeometry()) {
                finishWithoutAnimation()
                return
            }
            isExiting = true
            isFinishingAnim = true
            binding.root.removeCallbacks(revealStartRunnable)
            binding.root.removeCallbacks(postEnterRunnable)
            window.navigationBarColor = Color.TRANSPARENT
            releaseBlur()
            enableHardwareLayer()
            animate(0f, animateOut = true)
            return
        }
        finishWithoutAnimation()
    }

    /**
     * A cover counts only for the newest request of the shown post, while the activity is alive.
     */
    fun isCurrentCover(generation: Long, coverPostId: String): Boolean =
        generation == requestGeneration.value && coverPostId == postId && !isFinishing && !isDestroyed

    /**
     * True from creation when a reveal is planned until finishEnter, and again for the whole exit.
     */
    fun isRevealAnimating(): Boolean = isEntering || isFinishingAnim
}
