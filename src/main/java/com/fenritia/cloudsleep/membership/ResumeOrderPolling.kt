/*
 * Waits 800 ms, then polls the order on the pending payment channel.
 */
package com.fenritia.cloudsleep.membership

import kotlinx.coroutines.delay

internal suspend fun MembershipActivity.resumeOrderPolling(orderId: String) {
    delay(800)
    startOrderPolling(orderId, pendingPaymentChannel())
}
