/*
 * A suspend function object that refreshes membership by calling MembershipManager.refresh.
 */
package com.fenritia.cloudsleep.referral

import com.fenritia.cloudsleep.membership.MembershipManager

internal class ReferralPresenterMembershipSync : suspend () -> Unit {
    override suspend operator fun invoke() {
        MembershipManager.refresh()
    }
}
