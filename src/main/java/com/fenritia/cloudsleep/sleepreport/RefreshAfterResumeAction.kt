/*
 * After resume, re-fetches the membership entitlement and rebuilds the report only if the feature
 * states differ from the snapshot taken before.
 */
package com.fenritia.cloudsleep.sleepreport

import com.fenritia.cloudsleep.membership.MembershipManager

internal class RefreshAfterResumeAction(
    private val fragment: SleepReportFragment,
    private val featureStateBeforeRefresh: List<Boolean>
) {

    suspend fun run() {
        // Any failure is swallowed, so the comparison below still runs.
        runCatching { MembershipManager.fetchEntitlement() }
        if (!fragment.isAdded || fragment.view == null) {
            return
        }

        // Only rebuild when the refresh changed which features are unlocked.
        if (featureStateBeforeRefresh != SleepReportFragment.featureStates()) {
            fragment.refreshContent()
        }
    }
}
