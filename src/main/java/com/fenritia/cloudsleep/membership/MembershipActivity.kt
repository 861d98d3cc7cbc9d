/*
 * Screen state lives in plain fields of the activity, and every change to the selected product,
 * checkoutBlocked, paymentPending or uiState.loading is followed by refreshPurchaseButton, which
 * derives the buy button's text and enabled state and the visible pay channels from them. onCreate
 * binds the views, wires the clicks, shows the stored entitlement at once and starts two
 * collectors before loading the products. A purchase sets checkoutBlocked before the order is
 * created, and startOrderPolling then holds paymentPending while it asks the server. onResume
 * starts polling again for a pending order when no polling job is running, and cancelCheckout ends
 * either stage.
 */
package com.fenritia.cloudsleep.membership

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The membership page: the products on sale, the account's membership, and checkout. An order is
 * created on the server and paid through WeChat or Alipay; the payment's answer starts polling
 * the order, and only the server's word that it is paid makes a member.
 */
class MembershipActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_FEATURE = "extra_membership_feature"
        const val EXTRA_SOURCE = "extra_membership_source"
        /**
         * Five attempts with a 2000 ms delay after each give a payment roughly 10 seconds plus
         * request time to be confirmed before polling stops.
         */
        private const val POLL_ATTEMPTS = 5
        private const val POLL_INTERVAL_MS = 2000L

        /**
         * MembershipGate passes the feature and place that sent the user here.
         */
        fun newIntent(context: Context, feature: String? = null, source: String? = null): Intent =
            Intent(context, MembershipActivity::class.java)
                .putExtra(EXTRA_FEATURE, feature)
                .putExtra(EXTRA_SOURCE, source)
    }

    lateinit var membershipScroll: ScrollView
    lateinit var failureState: MembershipFailureStateView
    lateinit var productGroup: LinearLayout
    lateinit var checkoutBar: View
    lateinit var renewalButton: TextView
    lateinit var entitlementText: TextView
    lateinit var failureText: TextView
    lateinit var statusText: TextView
    lateinit var errorText: TextView
    lateinit var payWechat: TextView
    lateinit var payAlipay: TextView
    lateinit var purchaseButton: TextView
    lateinit var loadingProgress: View

    var uiState = MembershipPageState()
    var products: List<MembershipProduct> = emptyList()
    /**
     * An empty id matches no product, so the buy button shows its empty text and stays disabled.
     */
    var selectedProductId = ""
    var selectedChannel = "wechat_app"
    var loadingProducts = false
    var checkoutBlocked = false
    var paymentPending = false
    var pendingOrder: MembershipOrder? = null
    var pollingJob: Job? = null
    val orderState = MembershipOrderState()
    val productRules = MembershipProductRules

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership)
        membershipScroll = findViewById(R.id.membershipScroll)
        failureState = findViewById(R.id.failureState)
        productGroup = findViewById(R.id.productGroup)
        checkoutBar = findViewById(R.id.checkoutBar)
        renewalButton = findViewById(R.id.renewalButton)
        entitlementText = findViewById(R.id.entitlementText)
        failureText = findViewById(R.id.failureText)
        statusText = findViewById(R.id.statusText)
        errorText = findViewById(R.id.errorText)
        payWechat = findViewById(R.id.payWechat)
        payAlipay = findViewById(R.id.payAlipay)
        purchaseButton = findViewById(R.id.purchaseButton)
        loadingProgress = findViewById(R.id.loadingProgress)

        findViewById<View>(R.id.backButton).setOnClickListener { finish() }
        findViewById<View>(R.id.retryButton).setOnClickListener { loadProducts() }
        renewalButton.setOnClickListener { startActivity(Intent(this, MembershipRenewalActivity::class.java)) }
        payWechat.setOnClickListener { selectChannel("wechat_app") }
        payAlipay.setOnClickListener { selectChannel("alipay_app") }
        purchaseButton.setOnClickListener { purchase() }
        // Paints both channel chips for the default channel before any tap.
        selectChannel(selectedChannel)
        // The stored entitlement is shown until the server answers.
        showEntitlement(MembershipManager.fallbackSnapshot())

        // Entitlements are collected only while started and again after each restart, while order
        // results stay collected from creation until the activity is destroyed.
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.STARTED) { observeEntitlements() } }
        lifecycleScope.launch { repeatOnLifecycle(Lifecycle.State.CREATED) { observeOrderResults() } }
        loadProducts()
    }

    override fun onResume() {
        super.onResume()
        lifecycleScope.launch { EntitlementLoadOnResume().run { invoke() } }
        val order = pendingOrder
        // isActive != true covers both no job and a finished one, so returning from the payment
        // app resumes polling only when nothing is polling already.
        if (paymentPending && order != null && pollingJob?.isActive != true) {
            lifecycleScope.launch { resumeOrderPolling(order.orderId) }
        }
        MembershipGiftPopupCoordinator.tryShow(this, this, "membership_page")
    }

    fun loadProducts() {
        // Further calls, such as repeated retry taps, return at once until loadingProducts is
        // cleared.
        if (loadingProducts) return
        loadingProducts = true
        // Only a copy of uiState with loading set is passed; uiState itself is unchanged here.
        lifecycleScope.launch { loadProductsBody(uiState.copy(loading = true)) }
    }

    private fun purchase() {
        // With no selected product the tap does nothing.
        val product = products.firstOrNull { it.productId == selectedProductId } ?: return
        if (checkoutBlocked || paymentPending) return
        if (!UserSession.isLoggedIn()) {
            ToastUtils.show(this, getString(R.string.membership_management_requires_login))
            return
        }
        // Set before the launch, so a second tap while the order is being created returns at the
        // check above.
        checkoutBlocked = true
        // Zero hides any earlier status message.
        setStatusText(0, false)
        lifecycleScope.launch { createOrderAction(selectedChannel, product) }
    }

    private fun selectChannel(channel: String) {
        selectedChannel = channel
        listOf(payWechat to "wechat_app", payAlipay to "alipay_app").forEach { (view, value) ->
            val selected = value == channel
            // Only the chip whose value equals channel gets the selected background and title
            // colour.
            view.background = rounded(if (selected) getColor(R.color.membership_card_selected) else getColor(R.color.chip))
            view.setTextColor(getColor(if (selected) R.color.title_text else R.color.muted))
        }
    }

    fun isNetworkAvailable(): Boolean {
        @Suppress("DEPRECATION")
        return (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    }

    fun applyLoadingState(loading: Boolean) {
        loadingProgress.isVisible = loading
        uiState = uiState.copy(loading = loading)
        refreshPurchaseButton()
    }

    fun refreshPurchaseButton() {
        val product = products.firstOrNull { it.productId == selectedProductId }
        purchaseButton.text = product?.let { getString(R.string.membership_buy, priceText(it)) }
            ?: getString(R.string.membership_buy_empty)
        // Disabled while an order is being created, a payment is being polled or products are
        // loading.
        purchaseButton.isEnabled = product != null && !checkoutBlocked && !paymentPending && !uiState.loading
        // A chip is hidden only when the selected product lists channels without it; for example,
        // a list of just alipay_app hides WeChat.
        payAlipay.isVisible = product == null || product.paymentChannels.isEmpty() || "alipay_app" in product.paymentChannels
        payWechat.isVisible = product == null || product.paymentChannels.isEmpty() || "wechat_app" in product.paymentChannels
    }

    /** Shows [res] under the products (0 hides it), in the error colour when [isError]. */
    fun setStatusText(@StringRes res: Int, isError: Boolean) {
        statusText.isVisible = res != 0
        if (res != 0) statusText.text = getString(res)
        statusText.setTextColor(getColor(if (isError) R.color.error else R.color.teal))
    }

    fun setErrorText(text: String) {
        errorText.text = text
        errorText.isVisible = text.isNotBlank()
    }

    /** Ends the checkout in progress with the message [res]. */
    fun cancelCheckout(@StringRes res: Int) {
        // Cancelling first stops a running poll from overwriting this message later.
        pollingJob?.cancel()
        paymentPending = false
        checkoutBlocked = false
        setStatusText(res, true)
        refreshPurchaseButton()
    }

    fun showSkeletonCards() {
        productGroup.removeAllViews()
        repeat(3) {
            // Three plain 72 dp cards stand in for the products while they load.
            productGroup.addView(View(this).apply { background = rounded(getColor(R.color.charcoal)) }, cardParams(72))
        }
    }

    fun renderProducts() {
        productGroup.removeAllViews()
        products.forEach { product ->
            val selected = product.productId == selectedProductId
            val card = TextView(this).apply {
                text = "${product.title}    ${priceText(product)}"
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL)
                setTextColor(getColor(R.color.title_text))
                setPadding(dp(16), dp(20), dp(16), dp(20))
                background = rounded(getColor(if (selected) R.color.membership_card_selected else R.color.paper))
                // A tap selects the product and rebuilds every card, so only one is drawn bold and
                // highlighted.
                setOnClickListener {
                    selectedProductId = product.productId
                    renderProducts()
                }
            }
            // WRAP_CONTENT is negative, so cardParams passes it through unscaled.
            productGroup.addView(card, cardParams(ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        refreshPurchaseButton()
    }

    fun showFailure(offline: Boolean, isError: Boolean) {
        val message = getString(if (offline) R.string.membership_offline else R.string.membership_load_failed)
        // The failure view replaces the page only when no products are loaded; otherwise the
        // products stay and the message shows in errorText.
        val nothingShown = products.isEmpty()
        failureState.isVisible = nothingShown
        membershipScroll.isVisible = !nothingShown
        checkoutBar.isVisible = !nothingShown
        failureText.text = message
        failureText.setTextColor(getColor(if (isError) R.color.error else android.R.color.white))
        if (!nothingShown) setErrorText(message)
    }

    fun showEntitlement(entitlement: MembershipEntitlement) {
        entitlementText.text = when {
            !MembershipManager.isEntitlementValid(entitlement) -> getString(R.string.membership_not_member)
            entitlement.tier == "lifetime" || entitlement.isLifetime -> getString(R.string.membership_member_lifetime)
            else -> getString(
                R.string.membership_member_until,
                getString(R.string.membership_tier_pro),
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(entitlement.expiresAt ?: 0L)),
            )
        }
    }

    /** Asks the server about the order until it is paid, closed, or the attempts run out. */
    fun startOrderPolling(orderId: String, channel: String) {
        // One polling job at a time; a new order's polling replaces the old one.
        pollingJob?.cancel()
        paymentPending = true
        setStatusText(R.string.prime_order_status_polling_result, false)
        refreshPurchaseButton()
        pollingJob = lifecycleScope.launch {
            repeat(POLL_ATTEMPTS) {
                // A failed request, a non-200 code or a missing order is treated like a pending
                // one and polled again.
                val order = runCatching { MembershipManager.fetchOrder(orderId) }.getOrNull()
                    ?.takeIf { it.code == 200 }?.body?.order
                // Any other status, pending included, falls through to the delay.
                when (order?.status) {
                    "paid" -> {
                        clearPendingMarkers(channel)
                        paymentPending = false
                        // fetchOrder has already stored any entitlement sent with the order; the
                        // extra fetch refreshes it again, and its failure is ignored.
                        MembershipManager.orders[orderId] = order
                        runCatching { MembershipManager.fetchEntitlement() }
                        setStatusText(R.string.membership_payment_success, false)
                        refreshPurchaseButton()
                        finishAfterDelay()
                        return@launch
                    }
                    "closed", "cancelled", "failed", "refunded" -> {
                        clearPendingMarkers(channel)
                        cancelCheckout(R.string.membership_payment_failed)
                        return@launch
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
            // After the last attempt the order is left as it is, and the user only sees the
            // pending message in the error colour.
            paymentPending = false
            setStatusText(R.string.membership_payment_pending, true)
            refreshPurchaseButton()
        }
    }

    private fun clearPendingMarkers(channel: String) {
        // Any channel other than alipay_app is treated as WeChat, which keeps two markers.
        if (channel == "alipay_app") {
            UserSession.remove("key_pending_alipay_pay_order_id")
        } else {
            UserSession.remove("key_pending_wechat_pay_app_id")
            UserSession.remove("key_pending_wechat_pay_order_id")
        }
    }

    fun resolveOrder(orderId: String): MembershipOrder? = orderState.findOrder(orderId)

    fun pendingOrderId(): String =
        pendingOrder?.orderId ?: UserSession.getString("key_pending_wechat_pay_order_id", "").orEmpty()

    fun pendingPaymentChannel(): String = pendingOrder?.payChannel ?: "wechat_app"

    /** Products sort as the default choice does: a year, lifetime, a quarter, a month. */
    fun productSortRank(product: MembershipProduct): Int = when {
        productRules.u(product) -> 0
        productRules.t(product) -> 1
        productRules.x(product) -> 2
        productRules.w(product) -> 3
        else -> 4
    }

    private fun priceText(product: MembershipProduct): String =
        getString(R.string.membership_price, "%.2f".format((product.currentPriceCents ?: product.priceCents) / 100.0))

    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(14).toFloat()
    }

    private fun cardParams(height: Int) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (height > 0) dp(height) else height)
            .apply { bottomMargin = dp(10) }

    /**
     * Rounds to the nearest pixel; at density 2.75, 14 dp is 38.5 plus 0.5, giving 39.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
