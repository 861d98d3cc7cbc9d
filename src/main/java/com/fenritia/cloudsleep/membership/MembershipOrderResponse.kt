package com.fenritia.cloudsleep.membership

import androidx.annotation.Keep

/**
 * order defaults to an empty MembershipOrder, never null; entitlement may be null. A new order
 * also carries the payment parameters of its channel.
 */
@Keep
data class MembershipOrderResponse(
    val order: MembershipOrder = MembershipOrder(),
    val entitlement: MembershipEntitlement? = null,
    val payment: MembershipPayment = MembershipPayment()
)
