package com.fenritia.cloudsleep.referral

import android.widget.TextView
import com.fenritia.cloudsleep.main.RenewalCollector
import com.fenritia.cloudsleep.membership.MembershipManager

/** Collects the membership state into the renewal label of this sheet. */
internal suspend fun ReferralSheet.collectRenewal(renewal: TextView) {
    // collect suspends until the flow completes or this coroutine is cancelled.
    MembershipManager.state.collect(RenewalCollector(1, this, renewal))
}
