package com.fenritia.cloudsleep.referral

/** When a referral stops being offered, and whether it is offered now. */
object ReferralCodeValidator {

    fun expiryTime(referral: ReferralSummary): Long = referral.expiresAt

    fun isValid(referral: ReferralSummary, now: Long): Boolean = referral.enabled && referral.expiresAt > now

    /** Whether the campaign of [referral] runs at [now]. */
    fun isActive(referral: ReferralSummary, now: Long): Boolean = isValid(referral, now)

    /** Whether the server refused a write for good (a retry with the same request would be refused too). */
    fun isDefiniteFailure(error: Throwable): Boolean = error is ReferralFailure && error.httpCode in 400..499 && error.httpCode != 401
}
