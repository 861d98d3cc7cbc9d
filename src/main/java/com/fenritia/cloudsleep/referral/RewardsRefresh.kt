/*
 * Wraps a presenter as a no-argument function that calls its refresh when invoked.
 */
package com.fenritia.cloudsleep.referral

/** Function reference to [ReferralRewardsPresenter.refresh]. */
internal class RewardsRefresh(private val receiver: ReferralRewardsPresenter) : () -> Unit {
    override fun invoke(): Unit = receiver.refresh()
}
