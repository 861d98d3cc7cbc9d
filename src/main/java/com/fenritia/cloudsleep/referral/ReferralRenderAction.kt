/*
 * Adapts ReferralActivity.render into a function value that takes a ReferralScreen.
 */
package com.fenritia.cloudsleep.referral

internal class ReferralRenderAction(
    private val receiver: ReferralActivity
) : (ReferralScreen) -> Unit {
    override fun invoke(p1: ReferralScreen) {
        receiver.render(p1)
    }
}
