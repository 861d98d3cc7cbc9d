package com.fenritia.cloudsleep.membership

/** The membership state as the mix-square detail reads it: MembershipManager's store and check. */
object MembershipStatus {
    val repository get() = MembershipManager.entitlementStore

    fun isActive(entitlement: MembershipEntitlement): Boolean = MembershipManager.isEntitlementValid(entitlement)
}
