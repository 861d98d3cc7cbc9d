/*
 * Stand-in for the app's Alipay payment coordinator, which wraps the Alipay SDK (not served): no
 * payment can be made here, so every payment answers as not made (Alipay's status 4000), and the
 * order stays unpaid.
 */
package com.fenritia.cloudsleep.membership

import android.app.Activity

object AlipayPaymentCoordinator {

    data class AlipayPayResult(val orderId: String, val success: Boolean, val resultStatus: String)

    suspend fun pay(activity: Activity, orderId: String, payment: MembershipPayment): AlipayPayResult =
        AlipayPayResult(orderId, false, "4000")
}
