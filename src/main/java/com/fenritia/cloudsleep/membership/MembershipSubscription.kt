/*
 * Describes one subscription: four strings default to empty, and four nullable Long times default
 * to null.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

@Keep
data class MembershipSubscription(
    val subscriptionId: String = "",
    val productId: String = "",
    val payChannel: String = "",
    val status: String = "",
    val currentPeriodStart: Long? = null,
    val currentPeriodEnd: Long? = null,
    val nextRenewAt: Long? = null,
    val canceledAt: Long? = null,
)
