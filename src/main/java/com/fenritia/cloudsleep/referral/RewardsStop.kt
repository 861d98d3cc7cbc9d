package com.fenritia.cloudsleep.referral

/**
 * Function reference to the presenter's stop: bump the generation and cancel
 * the running job.
 */
internal class RewardsStop(private val receiver: ReferralRewardsPresenter) : () -> Unit {
    override fun invoke() {
        // Bumped even when no job is running; the job is then cleared.
        receiver.generation++
        receiver.job?.cancel()
        receiver.job = null
    }
}
