/*
 * Shows each entitlement the manager emits; collectLatest drops an unfinished display once a newer
 * one arrives.
 */
package com.fenritia.cloudsleep.membership

import kotlinx.coroutines.flow.collectLatest

internal suspend fun MembershipActivity.observeEntitlements() {
    MembershipManager.entitlements.collectLatest { entitlement ->
        showEntitlement(entitlement)
    }
}
