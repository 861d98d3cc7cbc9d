/*
 * Holds one membership order's payment and status fields, each defaulted so an order can be built
 * with no arguments.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class and its properties; an order
 * starts with status created and zero amountCents.
 */
@Keep
data class MembershipOrder(
    val orderId: String = "",
    val productId: String = "",
    val orderType: String? = null,
    val payChannel: String? = null,
    val amountCents: Int = 0,
    val status: String = "created",
    val wechatTradeState: String? = null,
    val providerOrderId: String? = null,
    val alipayOutTradeNo: String? = null,
    val alipayTradeNo: String? = null,
    val pollingRecommended: Boolean = false,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
    val paidAt: Long? = null
)
