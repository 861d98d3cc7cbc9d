/*
 * Carries one membership entitlement snapshot. Every field has a default, so a no-argument
 * instance describes a free tier with no expiry or auto-renew and default features.
 */
package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

/**
 * Stops code shrinkers from removing or renaming this class.
 */
@Keep
data class MembershipEntitlement(
    val tier: String = "free",
    val expiresAt: Long? = null,
    val isLifetime: Boolean = false,
    val entitlementSource: String? = null,
    val autoRenewEnabled: Boolean = false,
    val subscriptionStatus: String? = null,
    val subscriptionPayChannel: String? = null,
    val wechatWithholdingAvailable: Boolean = false,
    val subscriptionManagementVisible: Boolean = false,
    val canCancelAutoRenew: Boolean = false,
    val features: MembershipFeatures = MembershipFeatures(),
    val serverTimeMs: Long? = null
)
