package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

/**
 * order defaults to an empty MembershipOrder, never null; entitlement may be null.
 */
@Keep
data class MembershipOrderResponse(
    val order: MembershipOrder = MembershipOrder(),
    val entitlement: MembershipEntitlement? = null
)
