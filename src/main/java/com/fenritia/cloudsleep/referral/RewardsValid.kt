/*
 * Adapts a sheet into a no-argument function returning its valid() result.
 */
package com.fenritia.cloudsleep.referral

/** Function reference to [ReferralSheet.valid]. */
internal class RewardsValid(private val receiver: ReferralSheet) : () -> Boolean {
    override fun invoke(): Boolean = receiver.valid()
}
