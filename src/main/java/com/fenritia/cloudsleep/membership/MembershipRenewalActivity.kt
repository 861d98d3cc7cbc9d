/*
 * Builds a membership auto-renewal screen entirely in code and keeps it in step with the current
 * MembershipEntitlement. onCreate lays out the views, subscribes to
 * MembershipManager.entitlementFlow and starts a refresh. The flow collector, refreshStatus and
 * cancelAutoRenew each write the shared entitlement field and then call updateViews. updateViews
 * rebuilds the texts, colors and icons from that field plus the refreshing, actionInProgress and
 * errorMessage flags. The bottom button either starts cancellation, guarded by actionInProgress,
 * which also blocks back navigation, or shows a toast explaining why renewal can't be turned on.
 */
package com.fenritia.cloudsleep.membership

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.doOnAttach
import androidx.lifecycle.lifecycleScope
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.utils.InsetsPaddingListener
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.view.StatusBarStyler
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Screen state lives in plain fields rather than a view model, so the visible state is rebuilt
 * from scratch whenever the activity is recreated.
 */
class MembershipRenewalActivity : AppCompatActivity() {

    /**
     * These views are assigned once in onCreate and rewritten by updateViews; refreshButton
     * doubles as the signal that layout has finished, because updateViews checks only that field
     * before touching the others.
     */
    lateinit var errorText: TextView
    lateinit var refreshButton: TextView
    lateinit var heroBadge: TextView
    lateinit var tierBadge: TextView
    lateinit var tierValue: TextView
    lateinit var expiresValue: TextView
    lateinit var autoRenewValue: TextView
    lateinit var actionButton: TextView
    lateinit var renewalIcon: ImageView
    lateinit var renewalTitle: TextView
    lateinit var renewalDetail: TextView
    lateinit var renewalNotice: TextView

    /**
     * Starts from the manager's fallback snapshot so updateViews has an entitlement to render
     * before the first refresh finishes; it is later overwritten by flow emissions, refresh
     * results and cancel results, whichever arrives last.
     */
    var entitlement: MembershipEntitlement = MembershipManager.fallbackSnapshot()

    /**
     * True only while a logged-in refresh coroutine is running; it swaps the refresh button's
     * label and dims it.
     */
    var refreshing = false

    /**
     * Set when a cancel request starts and cleared on every outcome of cancelAutoRenew; while
     * true, the action button is disabled, a second tap is ignored and back navigation is refused.
     */
    var actionInProgress = false

    /**
     * An empty or blank value hides errorText; refreshStatus clears it on each logged-in refresh
     * and sets it on failure or when logged out.
     */
    var errorMessage = ""

    companion object {

        @JvmField
        val GRADIENT_TOP_COLOR: Int = Color.rgb(7, 25, 35)

        /**
         * Builds a new formatter on each call, so no formatter instance is shared between callers;
         * the output uses the device's default locale and time zone.
         */
        fun formatTimestamp(ms: Long): String =
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(ms))
    }

    /**
     * The view tree must exist before setContentView, the flow collector and the first updateViews
     * call, which is why the window and layout work comes first and the data work comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // True in day mode, so the navigation bar gets dark icons against a light bottom; in night
        // mode the icons stay light.
        val lightNavigationBars =
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) !=
                Configuration.UI_MODE_NIGHT_YES
        // Draws content behind the status and navigation bars; the insets listener near the end
        // pads the content column back out of them.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StatusBarStyler.applyWindowStyle(window)
        }

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // The top of the screen is always the dark gradient, so the status bar icons are kept
        // light in both modes.
        insetsController.isAppearanceLightStatusBars = false
        insetsController.isAppearanceLightNavigationBars = lightNavigationBars

        // The root's ink color fills everything below the gradient layer, and the gradient's last
        // color is the same ink, so the two meet without a visible edge.
        val root = FrameLayout(this).apply {
            setBackgroundColor(getColor(R.color.ink))
        }

        val backgroundLayer = View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(
                    GRADIENT_TOP_COLOR,
                    Color.rgb(18, 56, 75),
                    Color.rgb(23, 96, 95),
                    getColor(R.color.ink)
                )
            )
        }
        // The gradient covers only the top 270dp and sits under contentColumn, which is added
        // afterwards and so is drawn on top.
        root.addView(
            backgroundLayer,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(270)
            )
        )

        val contentColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        root.addView(
            contentColumn,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Top bar layout: back arrow, a title that takes the remaining width through its weight of
        // 1, and the refresh pill on the right.
        val topBar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dpToPx(18), 0, dpToPx(18), 0)
        }
        topBar.addView(
            ImageButton(this).apply {
                setImageResource(R.drawable.ic_arrow_back)
                imageTintList = ColorStateList.valueOf(Color.WHITE)
                setBackgroundColor(Color.TRANSPARENT)
                contentDescription = getString(R.string.action_back)
                val iconPadding = dpToPx(5)
                setPadding(iconPadding, iconPadding, iconPadding, iconPadding)
                setOnClickListener { finish() }
            },
            LinearLayout.LayoutParams(dpToPx(32), dpToPx(32))
        )
        topBar.addView(
            createTextView(
                text = getString(R.string.membership_renewal_management_title),
                size = 18f,
                color = Color.WHITE,
                style = Typeface.BOLD
            ).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                // The 34dp left margin pushes the centered title away from the 32dp back arrow.
                leftMargin = dpToPx(34)
            }
        )
        refreshButton = createTextView(
            text = getString(R.string.membership_refresh_status),
            size = 13f,
            color = Color.WHITE,
            style = Typeface.NORMAL
        ).apply {
            gravity = Gravity.CENTER
            background = createRoundedBackground(15f, Color.argb(31, 255, 255, 255))
            setPadding(dpToPx(9), dpToPx(6), dpToPx(9), dpToPx(6))
            // A manual tap goes through the same refreshStatus path as the automatic refresh,
            // including the logged-out short-circuit.
            setOnClickListener {
                refreshStatus("renewal_management_manual_refresh")
            }
        }
        topBar.addView(
            refreshButton,
            LinearLayout.LayoutParams(dpToPx(52), dpToPx(32))
        )
        // Keeps the bar at least 58dp tall even though its children are only 32dp.
        topBar.minimumHeight = dpToPx(58)
        contentColumn.addView(
            topBar,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val scrollView = ScrollView(this).apply {
            // With fillViewport the scroll content is stretched to at least the visible height
            // when it is shorter than the screen.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        val scrollContent = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(32))
        }
        scrollView.addView(
            scrollContent,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        val heroColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.START
            setPadding(0, dpToPx(2), 0, dpToPx(8))
        }
        // heroBadge starts with the subscription label and icon; updateViews replaces only its
        // text, so the lifetime icon set here stays for every state.
        heroBadge = createTextView(
            text = getString(R.string.membership_renewal_management_hero_subscription_badge),
            size = 12f,
            color = Color.rgb(246, 216, 137),
            style = Typeface.BOLD
        ).apply {
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_lifetime, 0, 0, 0)
            compoundDrawablePadding = dpToPx(8)
            background = createRoundedBackground(16f, Color.argb(36, 246, 216, 137)).apply {
                // The stroke is 1dp converted to pixels with the same round-half-up rule as
                // dpToPx, so it is at least one pixel on common densities.
                setStroke((1 * resources.displayMetrics.density + 0.5f).toInt(), Color.argb(77, 246, 216, 137))
            }
            setPadding(dpToPx(10), dpToPx(5), dpToPx(12), dpToPx(5))
        }
        heroColumn.addView(
            heroBadge,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        heroColumn.addView(
            createTextView(
                text = getString(R.string.membership_renewal_management_title),
                size = 30f,
                color = Color.rgb(248, 251, 255),
                style = Typeface.BOLD
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(10)
            }
        )
        heroColumn.addView(
            createTextView(
                text = getString(R.string.membership_renewal_management_subtitle),
                size = 14f,
                color = Color.argb(204, 255, 255, 255),
                style = Typeface.NORMAL
            ),
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(10)
            }
        )
        scrollContent.addView(
            heroColumn,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // The entitlement card holds the tier badge, three label/value rows and the hidden error
        // line.
        val entitlementCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(17), dpToPx(16), dpToPx(17))
            background = createRoundedBackground(18f, getColor(R.color.paper))
            elevation = dpToPx(8).toFloat()
        }
        val titleRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        titleRow.addView(
            createTextView(
                text = getString(R.string.membership_subscription_title),
                size = 17f,
                color = getColor(R.color.title_text),
                style = Typeface.BOLD
            ),
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // The initial free label is a placeholder; updateViews sets the tier text and color on
        // every pass.
        tierBadge = createTextView(
            text = getString(R.string.membership_tier_free),
            size = 13f,
            color = getColor(R.color.charcoal),
            style = Typeface.BOLD
        ).apply {
            gravity = Gravity.CENTER
            background = createRoundedBackground(14f, getColor(R.color.status_neutral))
            setPadding(dpToPx(11), dpToPx(5), dpToPx(11), dpToPx(5))
        }
        titleRow.addView(
            tierBadge,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        entitlementCard.addView(
            titleRow,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // addInfoRow appends each row to the card in call order and hands back the value view, so
        // these three fields end up stacked tier, expiry, auto-renew.
        tierValue = addInfoRow(entitlementCard, getString(R.string.membership_current_tier))
        expiresValue = addInfoRow(entitlementCard, getString(R.string.membership_expires_label))
        autoRenewValue = addInfoRow(entitlementCard, getString(R.string.membership_management_auto_renew))
        // Starts hidden; updateViews shows it only when errorMessage has non-blank text.
        errorText = createTextView(
            text = "",
            size = 12f,
            color = getColor(R.color.error),
            style = Typeface.NORMAL
        ).apply {
            visibility = View.GONE
        }
        entitlementCard.addView(
            errorText,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(12)
            }
        )
        scrollContent.addView(
            entitlementCard,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(16)
            }
        )

        // The renewal card shows an icon, a status title, a detail line and a notice, all of which
        // updateViews refills.
        val renewalCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(16), dpToPx(17), dpToPx(16), dpToPx(17))
            background = createRoundedBackground(18f, getColor(R.color.paper)).apply {
                setStroke((1 * resources.displayMetrics.density + 0.5f).toInt(), getColor(R.color.divider))
            }
        }
        val statusRow = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        // The 8dp padding inside the 38dp box leaves room for the icon on a circular background,
        // since a 19dp corner radius on 38dp makes a circle.
        renewalIcon = ImageView(this).apply {
            setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
            background = createRoundedBackground(19f, getColor(R.color.banner))
        }
        statusRow.addView(
            renewalIcon,
            LinearLayout.LayoutParams(dpToPx(38), dpToPx(38))
        )
        val statusTextColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(10), 0, 0, 0)
        }
        // Placeholder title; updateViews writes the same auto-renew text here as in the card's
        // auto-renew row.
        renewalTitle = createTextView(
            text = getString(R.string.membership_auto_renew_disabled),
            size = 16f,
            color = getColor(R.color.charcoal),
            style = Typeface.BOLD
        )
        renewalDetail = createTextView(
            text = "",
            size = 12f,
            color = getColor(R.color.charcoal),
            style = Typeface.NORMAL
        ).apply {
            setLineSpacing(0f, 1.15f)
        }
        statusTextColumn.addView(
            renewalTitle,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        statusTextColumn.addView(
            renewalDetail,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(5)
            }
        )
        statusRow.addView(
            statusTextColumn,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        renewalCard.addView(
            statusRow,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // The notice text toggles between the withholding guard and the auto-renew footer
        // depending on canCancelAutoRenew.
        renewalNotice = createTextView(
            text = getString(R.string.membership_withholding_guard),
            size = 12f,
            color = getColor(R.color.teal),
            style = Typeface.NORMAL
        ).apply {
            setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10))
            background = createRoundedBackground(12f, getColor(R.color.status_mint))
            setLineSpacing(0f, 1.15f)
        }
        renewalCard.addView(
            renewalNotice,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(12)
            }
        )
        scrollContent.addView(
            renewalCard,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(16)
            }
        )
        // Zero height with weight 1 lets the scroll area take whatever space the top bar and the
        // action card leave, keeping the action card pinned to the bottom.
        contentColumn.addView(
            scrollView,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        )

        // The action card sits outside the scroll view, so the button stays visible however long
        // the content is.
        val actionCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(18), dpToPx(12), dpToPx(18), dpToPx(16))
            background = createRoundedBackground(0f, getColor(R.color.panel)).apply {
                setStroke((1.toFloat() * resources.displayMetrics.density + 0.5f).toInt(), getColor(R.color.divider))
            }
            elevation = dpToPx(12).toFloat()
        }
        actionButton = createTextView(
            text = getString(R.string.membership_renewal_management_enable_cta),
            size = 14f,
            color = getColor(R.color.charcoal),
            style = Typeface.BOLD
        ).apply {
            gravity = Gravity.CENTER
            background = createRoundedBackground(24f, getColor(R.color.chip))
            // The checks run in a fixed priority. Cancellation wins whenever canCancelAutoRenew is
            // true, then the login check, then withholding availability, lifetime, Huawei IAP and
            // other non-wechat_app channels. Each failed check shows a toast and returns. This
            // order matches the button label order in updateViews, so the toast agrees with the
            // text on the button.
            setOnClickListener {
                // Reads the field into a local so every check in this click sees the same
                // snapshot, even if a flow emission replaces the field meanwhile.
                val entitlement = entitlement
                if (entitlement.canCancelAutoRenew) {
                    // Ignores repeat taps while a cancel is in flight; the flag is set before
                    // updateViews so the button redraws as cancelling and disabled before the
                    // request starts.
                    if (actionInProgress) return@setOnClickListener
                    actionInProgress = true
                    updateViews()
                    cancelAutoRenew()
                    return@setOnClickListener
                }
                if (!UserSession.isLoggedIn()) {
                    ToastUtils.show(this@MembershipRenewalActivity, getString(R.string.membership_management_requires_login))
                    return@setOnClickListener
                }
                // The second operand is always true at this point because the cancellable case
                // returned above.
                if (!entitlement.wechatWithholdingAvailable && !entitlement.canCancelAutoRenew) {
                    ToastUtils.show(this@MembershipRenewalActivity, getString(R.string.membership_auto_renew_unavailable))
                    return@setOnClickListener
                }
                // Lifetime can be flagged either by the tier string or by isLifetime; every
                // lifetime check in this class tests both.
                if (entitlement.tier == "lifetime" || entitlement.isLifetime) {
                    ToastUtils.show(this@MembershipRenewalActivity, getString(R.string.membership_management_lifetime_only))
                    return@setOnClickListener
                }
                if (entitlement.subscriptionPayChannel == "huawei_iap") {
                    ToastUtils.show(this@MembershipRenewalActivity, getString(R.string.membership_auto_renew_huawei_iap_manage))
                    return@setOnClickListener
                }
                // A null or blank channel passes this check, as does wechat_app.
                if (!entitlement.subscriptionPayChannel.isNullOrBlank() && entitlement.subscriptionPayChannel != "wechat_app") {
                    ToastUtils.show(this@MembershipRenewalActivity, getString(R.string.membership_auto_renew_pay_channel_unsupported))
                }
            }
            minHeight = dpToPx(48)
            setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12))
        }
        actionCard.addView(
            actionButton,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        actionCard.addView(
            createTextView(
                text = getString(R.string.membership_management_footer),
                size = 10f,
                color = getColor(R.color.muted),
                style = Typeface.NORMAL
            ).apply {
                gravity = Gravity.CENTER
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dpToPx(8)
            }
        )
        contentColumn.addView(
            actionCard,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )

        // Keep the column's own padding and add the system bar insets on top of it.
        val paddingLeft = contentColumn.paddingLeft
        val paddingTop = contentColumn.paddingTop
        val paddingRight = contentColumn.paddingRight
        val paddingBottom = contentColumn.paddingBottom
        // Registered before setContentView so the listener is in place by the time the first
        // insets pass reaches the column.
        ViewCompat.setOnApplyWindowInsetsListener(
            contentColumn,
            InsetsPaddingListener(false, paddingLeft, paddingTop, paddingRight, paddingBottom)
        )
        // Asks for a new insets pass once the column is attached, because insets are only
        // dispatched to attached views.
        contentColumn.doOnAttach { ViewCompat.requestApplyInsets(it) }

        setContentView(root)
        // While a cancel request is running, back shows a toast and keeps the screen open;
        // otherwise it finishes the activity.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (actionInProgress) {
                        ToastUtils.show(
                            this@MembershipRenewalActivity,
                            getString(R.string.membership_auto_renew_cancel_in_progress)
                        )
                        return
                    }
                    finish()
                }
            }
        )

        // collectLatest drops the work for an older value when a newer entitlement arrives. The
        // collector runs in lifecycleScope, so it stops when the activity is destroyed.
        lifecycleScope.launch {
            MembershipManager.entitlementFlow.collectLatest { latest ->
                entitlement = latest
                updateViews()
            }
        }

        // Renders the initial fallback state at once, then starts the first network refresh.
        updateViews()
        refreshStatus("renewal_management_appear")
    }

    /**
     * Registered as a property initializer because registerForActivityResult has to be called
     * before the activity reaches STARTED. A RESULT_OK return triggers a refresh, and other result
     * codes are ignored.
     */
    val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            refreshStatus("renewal_management_user_return")
        }
    }

    /**
     * When logged out, no request is made: the entitlement is replaced by an empty one stamped
     * with the device clock, so isExpiryInFuture compares against now, and the login message is
     * shown. When logged in, the refreshing flag and the cleared error are drawn first, then the
     * coroutine stores either the refreshed entitlement or the fallback snapshot with a mapped
     * error message.
     */
    fun refreshStatus(source: String) {
        if (!UserSession.isLoggedIn()) {
            entitlement = MembershipEntitlement(serverTimeMs = System.currentTimeMillis())
            errorMessage = getString(R.string.membership_management_requires_login)
            updateViews()
            return
        }
        refreshing = true
        errorMessage = ""
        updateViews()
        lifecycleScope.launch {
            var error: Throwable? = null
            try {
                entitlement = MembershipManager.refresh()
            } catch (e: Throwable) {
                error = e
            }
            if (error != null) {
                entitlement = MembershipManager.fallbackSnapshot()
                // An ApiFailureException already carries its apiError; any other throwable is
                // converted through ApiErrorMapper. userMessageFor is passed the refresh-failed
                // string resource.
                errorMessage = ((error as? ApiFailureException)?.apiError ?: ApiErrorMapper.map(error))
                    .userMessageFor(R.string.membership_refresh_failed)
            }
            // Cleared on both the success and failure paths so the refresh button never stays in
            // its refreshing state after the coroutine ends.
            refreshing = false
            updateViews()
        }
    }

    /**
     * Builds one label/value row, appends it to layout and returns the value view for the caller
     * to fill.
     */
    fun addInfoRow(layout: LinearLayout, label: String): TextView {
        val row = LinearLayout(this@MembershipRenewalActivity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dpToPx(14), 0, 0)
        }
        row.addView(
            createTextView(
                text = label,
                size = 13f,
                color = getColor(R.color.charcoal),
                style = Typeface.NORMAL
            ),
            LinearLayout.LayoutParams(dpToPx(96), ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        // The value takes the width left after the fixed 96dp label, right-aligned and capped at
        // two lines.
        val value = createTextView(
            text = "",
            size = 14f,
            color = getColor(R.color.text_primary),
            style = Typeface.BOLD
        ).apply {
            gravity = Gravity.END
            maxLines = 2
        }
        row.addView(
            value,
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        layout.addView(
            row,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        return value
    }

    /**
     * Recomputes every dynamic text, color and icon from entitlement, refreshing, actionInProgress
     * and errorMessage, so it is safe to call repeatedly. The early return covers calls that
     * arrive before onCreate has built the views.
     */
    fun updateViews() {
        if (!::refreshButton.isInitialized) return
        // An entitlement counts as active only while expiresAt is later than the reference clock
        // from isExpiryInFuture.
        val isActivePro = isExpiryInFuture()
        // Lifetime wins over the tier string, and any tier other than lifetime or pro is shown as
        // free.
        val tierText = when {
            entitlement.tier == "lifetime" || entitlement.isLifetime -> getString(R.string.membership_tier_lifetime)
            entitlement.tier == "pro" -> getString(R.string.membership_tier_pro)
            else -> getString(R.string.membership_tier_free)
        }
        // A null status becomes empty, which matches none of the string cases below.
        val status = entitlement.subscriptionStatus.orEmpty()
        // The first matching branch wins. For example, canCancelAutoRenew true with status signing
        // shows payment pending rather than enabled, and a lifetime entitlement shows
        // lifetime-only even if it is also cancellable. A pro tier with autoRenewEnabled false, a
        // future expiry and no recognised status ends up as cancelled instead of disabled.
        val autoRenewText = when {
            entitlement.tier == "lifetime" ||
                entitlement.isLifetime ->
                getString(R.string.membership_management_lifetime_only)
            !entitlement.wechatWithholdingAvailable &&
                !entitlement.canCancelAutoRenew ->
                getString(R.string.membership_auto_renew_unavailable)
            entitlement.canCancelAutoRenew && status == "signing" ->
                getString(R.string.membership_payment_pending)
            entitlement.canCancelAutoRenew ->
                getString(R.string.membership_auto_renew_enabled)
            // Reached only when canCancelAutoRenew is false but wechatWithholdingAvailable is
            // true, because the branch above it would have caught the other case.
            entitlement.autoRenewEnabled && status == "active" ->
                getString(R.string.membership_auto_renew_enabled)
            status == "signing" ->
                getString(R.string.membership_payment_pending)
            status == "canceled" ||
                status == "canceled_due_to_lifetime" ->
                getString(R.string.membership_auto_renew_cancelled)
            !entitlement.autoRenewEnabled &&
                entitlement.tier == "pro" &&
                isActivePro ->
                getString(R.string.membership_auto_renew_cancelled)
            else ->
                getString(R.string.membership_auto_renew_disabled)
        }
        // Here canCancelAutoRenew is checked before lifetime, so a cancellable lifetime
        // entitlement gets teal_soft while its text still says lifetime-only.
        val valueColor = when {
            entitlement.canCancelAutoRenew ->
                getColor(R.color.teal_soft)
            !entitlement.wechatWithholdingAvailable &&
                !entitlement.canCancelAutoRenew ->
                getColor(R.color.charcoal)
            (
                entitlement.tier == "lifetime" ||
                    entitlement.isLifetime
                ) ->
                getColor(R.color.qq_orange)
            else -> getColor(R.color.charcoal)
        }
        refreshButton.text = getString(
            if (refreshing) {
                R.string.membership_refreshing_status
            } else {
                R.string.membership_refresh_status
            }
        )
        // Dimmed to 0.65 alpha during a refresh or cancel, but still clickable.
        refreshButton.alpha = if (refreshing || actionInProgress) 0.65f else 1f
        heroBadge.text = when {
            entitlement.canCancelAutoRenew -> getString(R.string.membership_renewal_management_hero_auto_renew_badge)
            entitlement.tier == "lifetime" ||
                entitlement.isLifetime ->
                getString(R.string.membership_lifetime_pro_badge)
            else -> getString(R.string.membership_renewal_management_hero_subscription_badge)
        }
        tierBadge.text = tierText
        tierBadge.setTextColor(valueColor)
        tierValue.text = tierText

        // A positive expiresAt is shown even for lifetime entitlements; only a null or zero expiry
        // falls back to the no-expiry text for lifetime or the null placeholder for others.
        val formattedExpiry = when {
            (entitlement.expiresAt ?: 0L) > 0L ->
                formatTimestamp(entitlement.expiresAt ?: 0L)
            entitlement.tier == "lifetime" ||
                entitlement.isLifetime ->
                getString(R.string.membership_no_expiry_or_renewal)
            else -> getString(R.string.membership_null_value)
        }
        expiresValue.text = formattedExpiry
        autoRenewValue.text = autoRenewText
        autoRenewValue.setTextColor(valueColor)
        errorText.text = errorMessage
        // isBlank treats a whitespace-only message as no error.
        errorText.visibility = if (errorMessage.isBlank()) View.GONE else View.VISIBLE

        // Icon priority: autorenew if cancellable, info for a cancelled status or a pro
        // entitlement that is still active with auto-renew off, lifetime, and pending otherwise.
        val iconRes = when {
            entitlement.canCancelAutoRenew ->
                R.drawable.ic_autorenew
            status == "canceled" ||
                status == "canceled_due_to_lifetime" ->
                R.drawable.ic_info
            !entitlement.autoRenewEnabled &&
                entitlement.tier == "pro" &&
                isActivePro ->
                R.drawable.ic_info
            (
                entitlement.tier == "lifetime" ||
                    entitlement.isLifetime
                ) ->
                R.drawable.ic_lifetime
            else -> R.drawable.ic_status_pending
        }
        renewalIcon.setImageResource(iconRes)
        // A new drawable is built on each pass, switching to the neutral color when the renewal
        // can be cancelled.
        renewalIcon.background = createRoundedBackground(
            19f,
            getColor(
                if (entitlement.canCancelAutoRenew) {
                    R.color.status_neutral
                } else {
                    R.color.banner
                }
            )
        )
        renewalTitle.text = autoRenewText
        renewalTitle.setTextColor(valueColor)
        // Detail priority: cancellable, restricted, cancelled, Huawei IAP, other channel,
        // lifetime, active pro with date, expired. In the cancelled branch a pro entitlement with
        // a positive expiresAt shows its end date, and everything else shows the plain cancelled
        // text.
        renewalDetail.text = when {
            entitlement.canCancelAutoRenew ->
                getString(R.string.membership_renewal_management_submitted_detail)
            !entitlement.wechatWithholdingAvailable &&
                !entitlement.canCancelAutoRenew ->
                getString(R.string.membership_auto_renew_restricted)
            status == "canceled" ||
                status == "canceled_due_to_lifetime" ||
                (
                    !entitlement.autoRenewEnabled &&
                        entitlement.tier == "pro" &&
                        isActivePro
                    ) ->
                if (entitlement.tier == "pro") {
                    (entitlement.expiresAt ?: 0L).takeIf { it > 0L }
                        ?.let {
                            getString(
                                R.string.membership_renewal_management_status_detail_cancelled_active,
                                formatTimestamp(it)
                            )
                        }
                        ?: getString(R.string.membership_renewal_management_status_detail_cancelled)
                } else {
                    getString(R.string.membership_renewal_management_status_detail_cancelled)
                }
            entitlement.subscriptionPayChannel == "huawei_iap" ->
                getString(R.string.membership_auto_renew_pay_channel_huawei_iap_manage)
            !entitlement.subscriptionPayChannel.isNullOrBlank() &&
                entitlement.subscriptionPayChannel != "wechat_app" ->
                getString(R.string.membership_auto_renew_pay_channel_unsupported)
            entitlement.tier == "lifetime" ||
                entitlement.isLifetime ->
                getString(R.string.membership_renewal_management_status_detail_no_renewal)
            // isActivePro already means expiresAt is later than a positive clock, so the default 0
            // is never what gets formatted here.
            entitlement.tier == "pro" && isActivePro -> {
                val expiry = entitlement.expiresAt ?: 0L
                getString(
                    R.string.membership_renewal_management_detail_active_with_date,
                    formatTimestamp(expiry)
                )
            }
            else -> getString(R.string.membership_renewal_management_detail_expired)
        }
        renewalNotice.text = if (entitlement.canCancelAutoRenew) {
            getString(R.string.membership_renewal_management_auto_renew_footer)
        } else {
            getString(R.string.membership_withholding_guard)
        }
        // Same priority as the click handler, so the label always names the outcome a tap will
        // produce: cancel or cancelling, then login, unavailable, lifetime, Huawei, unsupported
        // channel, and the enable prompt last.
        actionButton.text = when {
            entitlement.canCancelAutoRenew ->
                getString(
                    if (actionInProgress) {
                        R.string.membership_auto_renew_cancelling
                    } else {
                        R.string.membership_auto_renew_cancel
                    }
                )
            !UserSession.isLoggedIn() ->
                getString(R.string.membership_management_requires_login)
            !entitlement.wechatWithholdingAvailable &&
                !entitlement.canCancelAutoRenew ->
                getString(R.string.membership_auto_renew_unavailable)
            entitlement.tier == "lifetime" ||
                entitlement.isLifetime ->
                getString(R.string.membership_management_lifetime_only)
            entitlement.subscriptionPayChannel == "huawei_iap" ->
                getString(R.string.membership_auto_renew_huawei_iap_manage)
            !entitlement.subscriptionPayChannel.isNullOrBlank() &&
                entitlement.subscriptionPayChannel != "wechat_app" ->
                getString(R.string.membership_auto_renew_pay_channel_unsupported_short)
            else ->
                getString(R.string.membership_renewal_management_enable_cta)
        }
        // Disabled only while a cancel is in flight; otherwise every label stays clickable so the
        // handler can explain itself by toast.
        actionButton.isEnabled = !actionInProgress
        actionButton.setTextColor(
            if (entitlement.canCancelAutoRenew) {
                Color.WHITE
            } else {
                getColor(R.color.charcoal)
            }
        )
        // The cancel state uses a red fill, which falls back to the chip color while the request
        // is in flight, matching the cancelling label.
        actionButton.background = createRoundedBackground(
            24f,
            if (entitlement.canCancelAutoRenew && actionInProgress) {
                getColor(R.color.chip)
            } else if (entitlement.canCancelAutoRenew) {
                Color.rgb(169, 53, 60)
            } else {
                getColor(R.color.chip)
            }
        )
    }

    /**
     * Runs the cancel request in lifecycleScope. On success it shows a toast, clears
     * actionInProgress, redraws and then refreshes; the refresh's own coroutine replaces the
     * entitlement returned by the cancel call. On failure the error is mapped like in
     * refreshStatus, and known codes get a dedicated toast. actionInProgress is cleared on every
     * path.
     */
    fun cancelAutoRenew() {
        lifecycleScope.launch {
            var error: Throwable? = null
            try {
                entitlement = MembershipManager.cancelAutoRenew()
            } catch (e: Throwable) {
                error = e
            }
            if (error == null) {
                ToastUtils.show(
                    this@MembershipRenewalActivity,
                    getString(R.string.membership_auto_renew_cancelled)
                )
                actionInProgress = false
                updateViews()
                // actionInProgress is cleared before this call, so the refresh pass draws the
                // button in its new state rather than as cancelling.
                refreshStatus("renewal_management_cancel_success")
                return@launch
            }
            if (error != null) {
                val apiError = (error as? ApiFailureException)?.apiError ?: ApiErrorMapper.map(error)
                // Both not-active codes lead to the same toast and a refresh so the screen drops
                // the cancel option. The two Huawei codes only toast, because renewal for that
                // channel is handled outside this screen. Any other code returns false and falls
                // through to the generic message below.
                val handled = when (apiError.code) {
                    "NO_ACTIVE_SUBSCRIPTION" -> {
                        ToastUtils.show(
                            this@MembershipRenewalActivity,
                            getString(R.string.membership_auto_renew_no_longer_active)
                        )
                        refreshStatus("renewal_management_no_active_subscription")
                        true
                    }
                    "SUBSCRIPTION_NOT_ACTIVE" -> {
                        ToastUtils.show(
                            this@MembershipRenewalActivity,
                            getString(R.string.membership_auto_renew_no_longer_active)
                        )
                        refreshStatus("renewal_management_no_active_subscription")
                        true
                    }
                    "SUBSCRIPTION_MANAGED_BY_HUAWEI", "HUAWEI_IAP_SUBSCRIPTION" -> {
                        ToastUtils.show(
                            this@MembershipRenewalActivity,
                            getString(R.string.membership_auto_renew_huawei_iap_manage)
                        )
                        true
                    }
                    else -> false
                }
                if (!handled) {
                    ToastUtils.show(
                        this@MembershipRenewalActivity,
                        apiError.userMessageFor(R.string.membership_auto_renew_submit_failed)
                    )
                }
                // Cleared after the error toast so the user can retry; the entitlement is left
                // unchanged unless a triggered refresh replaces it.
                actionInProgress = false
                updateViews()
            }
        }
    }

    // Compares against the server clock when the server supplied one.
    fun isExpiryInFuture(): Boolean {
        // A missing expiry counts as 0, so it is never in the future.
        val expiry = entitlement.expiresAt ?: 0L
        // Example: expiresAt 5000 with serverTimeMs 4000 gives true; with serverTimeMs null, the
        // device's current time is used instead.
        val serverTime = entitlement.serverTimeMs ?: System.currentTimeMillis()
        return expiry > serverTime
    }

    /**
     * Converts the radius from dp with round-half-up. For example, 15dp at density 2.75 gives
     * 41.25 + 0.5, which truncates to 41, so the corner radius is 41f px. A radius of 0 gives
     * square corners.
     */
    fun createRoundedBackground(radiusDp: Float, color: Int): GradientDrawable {
        val cornerPx = (radiusDp * resources.displayMetrics.density + 0.5f).toInt().toFloat()
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            cornerRadius = cornerPx
        }
    }

    /**
     * Sizes are in sp, because the single-argument textSize setter interprets its value as scaled
     * pixels. The style is applied on top of the default typeface, for example BOLD or NORMAL.
     */
    fun createTextView(
        text: String,
        size: Float,
        color: Int,
        style: Int
    ): TextView = TextView(this@MembershipRenewalActivity).apply {
        this.text = text
        textSize = size
        this.setTextColor(color)
        this.typeface = Typeface.create(Typeface.DEFAULT, style)
    }

    /**
     * Adds 0.5 before truncating so positive values round to the nearest pixel. For example, 18dp
     * at density 2.75 is 49.5 + 0.5 = 50px, and 5dp is 13.75 + 0.5 = 14.25, which truncates to
     * 14px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density + 0.5f).toInt()
}
