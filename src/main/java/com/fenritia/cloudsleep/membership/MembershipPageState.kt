package com.fenritia.cloudsleep.membership

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import com.fenritia.cloudsleep.R

enum class MembershipPagePhase { CONTENT, FAILURE }

enum class MembershipFailureReason { OFFLINE, LOAD_FAILED }

/** What the membership page shows: its products, the valid entitlement, why loading failed. */
data class MembershipPageState(
    val phase: MembershipPagePhase = MembershipPagePhase.CONTENT,
    val products: List<MembershipProduct> = emptyList(),
    val entitlement: MembershipEntitlement? = null,
    val failureReason: MembershipFailureReason? = null,
    val loading: Boolean = false,
)

/** The page's failure view: its message, and a retry button that shows progress while loading. */
class MembershipFailureStateView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    fun setActionLoading(loading: Boolean) {
        findViewById<View>(R.id.retryButton).isEnabled = !loading
        findViewById<View>(R.id.failureProgress).isVisible = loading
    }
}

/**
 * The kinds of product the page offers: a month (w), a quarter (x), lifetime (t) and a year (u),
 * the year being the default choice, then lifetime.
 */
object MembershipProductRules {
    fun w(product: MembershipProduct) = product.productType == "duration" && product.durationMonths == 1

    fun x(product: MembershipProduct) = product.productType == "duration" && product.durationMonths == 3

    fun t(product: MembershipProduct) = product.tier == "lifetime" || product.productType == "lifetime"

    fun u(product: MembershipProduct) = product.productType == "duration" && product.durationMonths == 12
}

/** The orders this page started, with the outcome the app learned of each (MembershipManager.orders). */
class MembershipOrderState {

    fun findOrder(orderId: String): MembershipOrder? = MembershipManager.orders[orderId]

    fun setStatus(order: MembershipOrder, cancelled: Boolean, failed: Boolean) = update(order, cancelled, failed)

    fun update(order: MembershipOrder, cancelled: Boolean, failed: Boolean) {
        val status = when {
            cancelled -> "cancelled"
            failed -> "failed"
            else -> order.status
        }
        MembershipManager.orders[order.orderId] = order.copy(status = status)
    }
}
