/*
 * Starts a membership purchase by asking MembershipManager for an order, finding it in orderState,
 * then passing the server's payment parameters to WeChat or Alipay and turning each outcome into
 * an order status, status text and UI state. Each branch shown ends by clearing checkoutBlocked
 * and switching loading off, so the purchase can be attempted again.
 */
package com.fenritia.cloudsleep.membership

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.fenritia.cloudsleep.R
import com.fenritia.cloudsleep.utils.UserSession as Prefs
import com.fenritia.cloudsleep.utils.ToastUtils
import com.fenritia.cloudsleep.network.error.ApiErrorMapper

/**
 * Loading is switched on first, and only the createOrder call sits inside runCatching, so
 * onFailure handles request errors but not exceptions thrown later in the success handler.
 */
internal suspend fun MembershipActivity.createOrderAction(channel: String, product: MembershipProduct) {
    applyLoadingState(true)

    runCatching {
        MembershipManager.createOrder(product.productId, channel)
    }.onSuccess { response ->
        val orderResponse = response.data
        // A non-200 code or a missing data body counts as failure even though the request itself
        // returned.
        if (response.code != 200 || orderResponse == null) {
            ToastUtils.showShort(this, getString(R.string.prime_order_create_failed))
            checkoutBlocked = false
            applyLoadingState(false)
            return
        }

        // The server's order id must match a locally tracked order, or checkout stops before any
        // payment SDK is called.
        val order = orderState.findOrder(orderResponse.order.orderId)
        if (order == null) {
            ToastUtils.showShort(this, getString(R.string.prime_order_create_failed))
            checkoutBlocked = false
            applyLoadingState(false)
            return
        }
        pendingOrder = order

        // Any channel other than these two strings only resets the UI and launches no payment.
        when (channel) {
            "wechat_app" -> {
                val orderId = orderResponse.order.orderId
                val paymentParams = orderResponse.payment
                val result = requestWechatPay(this, orderId, paymentParams)
                // Success here only means the request was handed to WeChat, so the order status is
                // not changed at this point.
                if (result.success) {
                    setStatusText(R.string.prime_order_status_wechat_launched, false)
                    checkoutBlocked = false
                    applyLoadingState(false)
                } else {
                    ToastUtils.showShort(this, result.message)
                    orderState.setStatus(order, false, true)
                    setStatusText(R.string.prime_order_status_cancelled, true)
                    // Drop any pending payment markers
                    Prefs.remove("key_pending_wechat_pay_app_id")
                    Prefs.remove("key_pending_wechat_pay_order_id")
                    Prefs.remove("key_pending_alipay_pay_order_id")
                    checkoutBlocked = false
                    applyLoadingState(false)
                }
            }
            "alipay_app" -> {
                val alipayOrderId = orderResponse.order.orderId
                val alipayPayment = orderResponse.payment
                val alipayResult = AlipayPaymentCoordinator.pay(
                        activity = this,
                        orderId = alipayOrderId,
                        payment = alipayPayment
                )

                // The order is looked up again by the id in the Alipay result; if it cannot be
                // resolved, no status changes and only the UI is reset.
                val alipayOrder = resolveOrder(alipayResult.orderId)
                if (alipayOrder != null) {
                    if (!alipayResult.success) {
                        orderState.setStatus(alipayOrder, false, true)
                        cancelCheckout(R.string.prime_order_status_cancelled)
                    } else {
                        // resultStatus is checked only when the SDK call succeeded. One code
                        // starts polling, another marks the order cancelled with an SDK-specific
                        // message, and any other code sets paymentPending and shows a polling
                        // message without starting polling here.
                        when (alipayResult.resultStatus) {
                            "9000" -> {
                                orderState.setStatus(alipayOrder, false, false)
                                startOrderPolling(alipayResult.orderId, "alipay_app")
                            }
                            "6001" -> {
                                orderState.setStatus(alipayOrder, true, false)
                                cancelCheckout(R.string.prime_order_status_cancelled_sdk)
                            }
                            else -> {
                                orderState.setStatus(alipayOrder, false, false)
                                paymentPending = true
                                setStatusText(R.string.prime_order_status_polling_result, true)
                                refreshPurchaseButton()
                            }
                        }
                    }
                }
                checkoutBlocked = false
                applyLoadingState(false)
            }
            else -> {
                checkoutBlocked = false
                applyLoadingState(false)
            }
        }
    }.onFailure {
        // Falls back to the generic failure text when the error has no message of its own.
        val message = ApiErrorMapper.map(it).userMessageFor(R.string.prime_order_create_failed)
        ToastUtils.showShort(this, message)
        checkoutBlocked = false
        applyLoadingState(false)
    }
}

/**
 * Checks run in order: contract payment, any blank required field, then WeChat not installed. The
 * first failing check returns a failed result before any preference is written.
 */
private fun requestWechatPay(context: Context, orderId: String, payment: MembershipPayment): PayLaunchResult {
    if (payment.contractPayment) {
        return PayLaunchResult("\u652f\u4ed8\u53c2\u6570\u4e0d\u53ef\u7528", null, false)
    }
    val packageValue = resolveWechatPackageValue(payment)
    if (payment.appId.isBlank() || payment.partnerId.isBlank() || payment.prepayId.isBlank() ||
            packageValue.isBlank() || payment.nonceStr.isBlank() || payment.timeStamp.isBlank() ||
            payment.sign.isBlank()) {
        return PayLaunchResult("\u652f\u4ed8\u53c2\u6570\u4e0d\u5b8c\u6574", null, false)
    }
    val api: IWXAPI = WechatPay.getApi(context, payment.appId)
    if (!api.isWXAppInstalled) {
        return PayLaunchResult("\u672a\u5b89\u88c5\u5fae\u4fe1\uff0c\u65e0\u6cd5\u5b8c\u6210\u652f\u4ed8", null, false)
    }
    val req = PayReq()
    req.appId = payment.appId
    req.partnerId = payment.partnerId
    req.prepayId = payment.prepayId
    req.packageValue = packageValue
    req.nonceStr = payment.nonceStr
    req.timeStamp = payment.timeStamp
    req.sign = payment.sign
    req.extData = orderId
    // Remember the pending order so the WeChat callback can match it
    Prefs.saveString("key_pending_wechat_pay_app_id", payment.appId)
    Prefs.saveString("key_pending_wechat_pay_order_id", orderId)
    // If sendReq reports failure, the markers just saved are removed so no stale pending payment
    // is left behind.
    val sent = api.sendReq(req)
    if (!sent) {
        Prefs.remove("key_pending_wechat_pay_app_id")
        Prefs.remove("key_pending_wechat_pay_order_id")
    }
    return PayLaunchResult(
            if (sent) "\u5df2\u62c9\u8d77\u5fae\u4fe1\u652f\u4ed8" else "\u62c9\u8d77\u5fae\u4fe1\u652f\u4ed8\u5931\u8d25",
            null,
            sent
    )
}

/**
 * For example, packageValue "  " with packageLegacy null yields "", which the caller rejects as
 * blank.
 */
private fun resolveWechatPackageValue(payment: MembershipPayment): String {
    payment.packageValue?.takeIf { it.isNotBlank() }?.let { return it }
    return payment.packageLegacy ?: ""
}
