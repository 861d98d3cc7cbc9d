/*
 * Bundles products, an entitlement, two boolean flags and a server time in milliseconds, each
 * defaulted.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

/**
 * Keeps the class from being removed or renamed by code shrinking.
 */
@Keep
data class MembershipProductsResponse(
    val products: List<MembershipProduct> = emptyList(),
    val entitlement: MembershipEntitlement = MembershipEntitlement(),
    val wechatWithholdingAvailable: Boolean = false,
    val subscriptionManagementVisible: Boolean = false,
    val serverTimeMs: Long = 0L,
)
