/*
 * Wraps a ReferralOwnerProvider as a function that returns its captured ReferralOwner.
 */
package com.fenritia.cloudsleep.referral

internal class ReferralPresenterCapture(private val provider: ReferralOwnerProvider) : () -> ReferralOwner {
    override operator fun invoke(): ReferralOwner {
        return provider.capture()
    }
}
