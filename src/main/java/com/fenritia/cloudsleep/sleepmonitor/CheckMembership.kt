/*
 * Refreshes the membership entitlement, ignoring any failure, then calls resetState(false) if the
 * fragment is attached and not running.
 */
package com.fenritia.cloudsleep.sleepmonitor

import com.fenritia.cloudsleep.membership.MembershipManager

internal suspend fun SleepMonitorFragment.checkMembership() {
    runCatching {
        MembershipManager.refreshEntitlement()
    }
    if (isAdded && !isRunning) {
        resetState(false)
    }
}
