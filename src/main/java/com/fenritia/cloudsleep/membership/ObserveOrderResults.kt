/*
 * Handles payment results from OrderResultFlows. Each result is matched to an order, using the
 * pending order id when the result's id is blank, and results whose order cannot be resolved are
 * ignored.
 */
package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.R
import kotlinx.coroutines.flow.collectLatest

internal suspend fun MembershipActivity.observeOrderResults() {
    OrderResultFlows.results.collectLatest { result ->
        val orderId = result.orderId.ifBlank { pendingOrderId() }
        resolveOrder(orderId)?.let { order ->
            when (result.resultCode) {
                0 -> {
                    orderState.update(order, cancelled = false, failed = false)
                    setStatusText(R.string.membership_state_paid_processing, isError = false)
                    startOrderPolling(orderId, "wechat_app")
                }

                -2 -> {
                    orderState.update(order, cancelled = true, failed = false)
                    cancelCheckout(R.string.membership_payment_cancelled)
                }

                else -> {
                    orderState.update(order, cancelled = false, failed = true)
                    cancelCheckout(R.string.membership_payment_failed)
                }
            }
        }
    }
}
