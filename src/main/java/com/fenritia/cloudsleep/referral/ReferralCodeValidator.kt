package com.fenritia.cloudsleep.referral

/** When a referral stops being offered, and whether it is offered now. */
object ReferralCodeValidator {

    fun expiryTime(referral: ReferralSummary): Long = referral.expiresAt

    fun isValid(referral: ReferralSummary, now: Long): Boolean = referral.enabled && referral.expiresAt > now
}
