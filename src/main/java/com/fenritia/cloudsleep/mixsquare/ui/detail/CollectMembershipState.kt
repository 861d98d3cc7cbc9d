/*
 * Collects the shared MembershipManager state, not a view model flow, into
 * DetailStateCollector(activity, 5).
 */
package com.fenritia.cloudsleep.mixsquare.ui.detail

import com.fenritia.cloudsleep.membership.MembershipManager

internal suspend fun collectMembershipState(activity: MixSquareDetailActivity) {
    MembershipManager.state.collect(DetailStateCollector(activity, 5))
}
