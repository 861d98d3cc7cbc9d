/*
 * Shows a sleep leaderboard screen with daily and total tabs, a ranked list and a card for the
 * signed-in user. initViews wires window insets, the list, the tab, rule and back controls, then
 * seeds the presenter state and starts the daily load. Tab taps go through selectTab, which
 * restyles the tabs with updateTabs and then either applies a cached result or asks the presenter
 * to load. onDataChanged reads presenter.state and pushes items to the adapter and the user card.
 * The activity reads and writes presenter fields such as state, job, requestId and cache directly.
 */
package com.fenritia.cloudsleep.leaderboard

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import com.tellalor.base.BaseVBActivity
import com.fenritia.cloudsleep.databinding.ActivityLeaderboardBinding
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.view.StatusBarStyler
import helpers.FanBadgeBinder
import helpers.LifecycleHelper
import kotlinx.coroutines.launch
import mvp.PresenterFactory

/**
 * The activity is also the UploadDatabases view it passes to its own presenter, so the presenter
 * reports changes back through onDataChanged.
 */
class LeaderboardActivity : BaseVBActivity<ActivityLeaderboardBinding, UploadDatabases, LeaderboardPresenter>(), UploadDatabases {
    private lateinit var adapter: LeaderboardAdapter
    /**
     * Tab currently styled as selected; starts null so the first updateTabs call always passes its
     * guard.
     */
    private var currentType: SleepLeaderboardType? = null
    private var lastType: SleepLeaderboardType? = null
    private var pendingType: SleepLeaderboardType? = null
    private var isRefreshing = false
    /**
     * Dismissed by the back handler when showing, and dismissed and cleared in onDestroy.
     */
    private var dialog: Dialog? = null
    override val bindingInflater: (LayoutInflater) -> ActivityLeaderboardBinding = ActivityLeaderboardBinding::inflate
    private val lazyStyles by lazy { LeaderboardStyles(this) }
    /**
     * Ease-out curve used for the tab indicator slide.
     */
    private val interpolator = PathInterpolator(0.2f, 0f, 0f, 1f)

    private fun View.dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * Tabs are restyled at once; data only changes when the presenter's state is for a different
     * type.
     */
    private fun selectTab(type: SleepLeaderboardType) {
        if (currentType == type) return
        updateTabs(type, true)
        if (presenter.state.type != type) {
            // Any running load is cancelled and requestId bumped before a cached apply or a new
            // load for the chosen type.
            presenter.job?.cancel()
            presenter.requestId++
            presenter.cache[type]?.run {
                presenter.applyCached(type, this)
            } ?: presenter.loadLeaderboard(type)
        }
    }

    /**
     * The list and the card are refreshed before the toast, and a toast appears on every call
     * while state.error is non-null.
     */
    override fun onDataChanged() {
        val state = presenter.state
        adapter.submit(state.items)
        renderUserCard(state)
        state.error?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    override fun initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StatusBarStyler.applyWindowStyle(window)
        }
        // Base spacing is converted once outside the listener, so each insets pass adds the inset
        // to a fixed base instead of stacking on the last result.
        val initTop = binding.root.dpToPx(12)
        val initBottom = binding.root.dpToPx(90)
        // Top bar sits below the status bar; the list keeps room above the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(binding.topBar) { _, insets ->
            val topInset = insets.getInsets(
                WindowInsetsCompat.Type.statusBars()
                        or WindowInsetsCompat.Type.displayCutout()
            ).top
            // The margin is only changed when the params support margins; otherwise the block
            // returns and leaves them untouched.
            binding.topBar.updateLayoutParams {
                val listLayoutParams =
                    this as? ViewGroup.MarginLayoutParams ?: return@updateLayoutParams
                listLayoutParams.topMargin = initTop + topInset
            }
            binding.leaderboardList.updatePadding(
                bottom = initBottom
                        + insets.getInsets(WindowInsetsCompat.Type.navigationBars())
                    .bottom,
            )
            // Insets are returned unconsumed so other views still receive them.
            insets
        }
        // Posting the request lets the insets be dispatched once the root view is attached.
        binding.root.post {
            ViewCompat.requestApplyInsets(binding.root)
        }
        adapter = LeaderboardAdapter(lazyStyles)
        binding.leaderboardList.layoutManager = LinearLayoutManager(this)
        binding.leaderboardList.adapter = adapter
        // No item animator, fixed size and a view cache of six rows for the list.
        binding.leaderboardList.itemAnimator = null
        binding.leaderboardList.setHasFixedSize(true)
        binding.leaderboardList.setItemViewCacheSize(6)
        binding.backButton.setOnClickListener {
            finish()
        }
        binding.tabDaily.setOnClickListener {
            selectTab(SleepLeaderboardType.DAILY)
        }
        binding.tabTotal.setOnClickListener {
            selectTab(SleepLeaderboardType.TOTAL)
        }
        binding.ruleButton.setOnClickListener {
            binding.ruleBubble.visibility = View.VISIBLE
        }
        binding.ruleBubbleClose.setOnClickListener {
            binding.ruleBubble.visibility = View.GONE
        }
        // Back closes the dialog first, then the rule bubble, and only finishes when neither is
        // open.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (dialog?.isShowing == true) {
                        dialog?.dismiss()
                    } else if (binding.ruleBubble.visibility == View.VISIBLE) {
                        binding.ruleBubble.visibility = View.GONE
                    } else {
                        finish()
                    }
                }
            },
        )
        // Daily is styled without animation; because currentType is still null this call passes
        // the guard and a later tap on the daily tab returns early.
        updateTabs(SleepLeaderboardType.DAILY, animated = false)
        val nickname = UserSession.nickname()
        // With a blank nickname the card gets the placeholder name and rank 1, which in
        // renderUserCard falls to the else avatar.
        if (nickname.isBlank()) {
            presenter.updateState(
                presenter.state.copy(
                    nickname = presenter.meta.placeholderName,
                    rank = 1,
                ),
            )
        } else {
            // The user lookup runs in the presenter's scope, while the daily load below starts
            // without waiting for it.
            presenter.scope.launch {
                presenter.loadCurrentUserMeta(UserSession.currentUserId())
            }
        }
        presenter.loadLeaderboard(SleepLeaderboardType.DAILY)
    }

    /**
     * Builds a horizontal row: a 28dp round badge holding the rank, then the name taking the
     * remaining width through weight 1, on an 18dp rounded background filled with startColor and
     * stroked with endColor. Color strings go through Color.parseColor, which throws
     * IllegalArgumentException for an unknown colour string.
     */
    private fun createRankRow(
        rank: String,
        name: String,
        nameColor: String,
        startColor: String,
        endColor: String,
    ) = LinearLayout(this).apply {
        gravity = Gravity.TOP
        orientation = LinearLayout.HORIZONTAL
        setPadding(
            dpToPx(14),
            dpToPx(14),
            dpToPx(14),
            dpToPx(14),
        )
        background = createBackground(
            radius = 18,
            color = startColor,
            strokeColor = endColor,
        )
        addView(
            createTextView(
                text = rank,
                size = 13f,
                color = Color.WHITE,
                bold = false,
            ).also {
                it.gravity = Gravity.CENTER
                it.background = createBackground(
                    radius = 100,
                    color = "#14FFFFFF",
                    strokeColor = "#1AFFFFFF",
                )
            },
            LinearLayout.LayoutParams(
                dpToPx(28),
                dpToPx(28),
            ),
        )
        addView(
            createTextView(
                text = name,
                size = 13f,
                color = Color.parseColor(nameColor),
                bold = false,
            ).also {
                it.setLineSpacing(0f, 1.3f)
            },
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f,
            ).also {
                it.marginStart = dpToPx(12)
            },
        )
    }

    /**
     * Same conversion as dpToPx but from the activity's resources; the result is truncated, so
     * 14dp at density 2.75 gives 38.5 and becomes 38.
     */
    private fun toPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return (dp * density).toInt()
    }

    /**
     * Rank text: "99+" for a null or unranked user, "--" for a ranked user without a rank, the
     * number for a rank up to 99; a ranked user at 150 still shows "99+".
     */
    private fun renderUserCard(state: LeaderboardState) {
        val user = state.currentUser
        var rankText = "99+"
        if (user != null && user.isRanked) {
            val rank = user.rank
            if (rank == null) {
                rankText = "--"
            } else if (rank <= 99) {
                rankText = rank.toString()
            }
        }
        binding.currentRank.text = rankText
        binding.currentAvatar.setImageResource(
            when (state.rank.coerceAtLeast(1)) {
                2 -> 2131231181
                3 -> 2131231182
                4 -> 2131231183
                5 -> 2131231184
                6 -> 2131231185
                7 -> 2131231186
                8 -> 2131231187
                else -> 2131231180
            },
        )
        binding.currentName.text = state.nickname
        // Text size in sp depends on the nickname, computed by the shared styles for the
        // current-user scene.
        binding.currentName.setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            lazyStyles.userNameSize(
                state.nickname,
                LeaderboardDisplayScene.CURRENT,
                false,
                false,
            ),
        )
        val meta = lazyStyles.meta
        // Label starts as meta.concealBottom; a ranked user gets rankedLabel, and an unranked user
        // with a rank of 150 gets "#150".
        var rankLabel = meta.concealBottom
        if (user != null) {
            if (user.isRanked) {
                rankLabel = meta.rankedLabel
            } else {
                val rank = user.rank
                if (rank != null) {
                    rankLabel = "#$rank"
                }
            }
        }
        binding.currentRankLabel.text = rankLabel
        // The fan badge only shows on the total tab when the user's badgeType is
        // "leaderboard_fan"; bind is still called with false so it can hide the badge.
        val showFanBadge = state.type == SleepLeaderboardType.TOTAL &&
            user?.badgeType == "leaderboard_fan"
        FanBadgeBinder.bind(
            binding.currentFanBadge,
            showFanBadge,
            user?.badgeImage,
            LeaderboardFanBadgeScene.CURRENT,
        )
    }

    /**
     * Returns early for the current tab, so repeated taps neither restyle nor restart the
     * animation.
     */
    private fun updateTabs(
        type: SleepLeaderboardType,
        animated: Boolean,
    ) {
        if (currentType == type) return
        currentType = type
        val activeColor = getColor(2131099684)
        val targetText = if (type == SleepLeaderboardType.DAILY) binding.tabDaily else binding.tabTotal
        val lastText = if (type == SleepLeaderboardType.DAILY) binding.tabTotal else binding.tabDaily
        val targetX = if (type == SleepLeaderboardType.DAILY) {
            0f
        } else {
            // The indicator rests at 0 for daily and slides 101dp right for total.
            binding.tabIndicator.dpToPx(101).toFloat()
        }
        targetText.setTextColor(activeColor)
        targetText.typeface = Typeface.DEFAULT_BOLD
        lastText.setTextColor(Color.WHITE)
        lastText.typeface = Typeface.DEFAULT
        // A running slide is cancelled so the new one starts from wherever the indicator currently
        // is.
        binding.tabIndicator.animate().cancel()
        // Without animation the indicator jumps to its place and its scale is reset to 1.
        if (!animated) {
            binding.tabIndicator.translationX = targetX
            binding.tabIndicator.scaleX = 1f
            binding.tabIndicator.scaleY = 1f
            return
        }
        // The slide takes 240ms and runs on a hardware layer.
        binding.tabIndicator.animate()
            .translationX(targetX)
            .setInterpolator(interpolator)
            .setDuration(240L)
            .withLayer()
            .start()
    }

    /**
     * Size is in sp; a bold typeface is set only when bold is true, otherwise the default is kept.
     */
    private fun createTextView(
        text: String,
        size: Float,
        color: Int,
        bold: Boolean,
    ) = TextView(this).apply {
        this.text = text
        setTextColor(color)
        setTextSize(
            TypedValue.COMPLEX_UNIT_SP,
            size,
        )
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Radius is given in dp and converted; a 1dp stroke is added only when strokeColor is
     * non-null.
     */
    private fun createBackground(
        radius: Int,
        color: String,
        strokeColor: String?,
    ) = GradientDrawable().apply {
        setColor(Color.parseColor(color))
        cornerRadius = toPx(radius).toFloat()
        strokeColor?.let {
            setStroke(
                toPx(1),
                Color.parseColor(it),
            )
        }
    }

    /**
     * The dialog is dismissed and cleared before super.onDestroy, so the destroyed activity holds
     * no showing window.
     */
    override fun onDestroy() {
        dialog?.dismiss()
        dialog = null
        super.onDestroy()
    }

    /**
     * The presenter gets a coroutine scope from LifecycleHelper for this activity; initViews
     * launches into it through presenter.scope.
     */
    override fun createPresenter(): PresenterFactory<UploadDatabases> {
        return LeaderboardPresenter(LifecycleHelper.scopeOf(this))
    }
}
