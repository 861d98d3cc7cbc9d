package com.fenritia.cloudsleep.referral

/** When a referral stops being offered, and whether it is offered now. */
object ReferralCodeValidator {

    fun expiryTime(referral: ReferralSummary): Long = referral.expiresAt

    fun isValid(referral: ReferralSummary, now: Long): Boolean = referral.enabled && referral.expiresAt > now

    /** Whether the campaign of [referral] runs at [now]. */
    fun isActive(referral: ReferralSummary, now: Long): Boolean = isValid(referral, now)

    private val CODE = Regex("^[A-Z0-9_-]{2,32}$")

    /** [raw] as an invitation code (trimmed, upper case), or null when it can't be one. */
    fun parse(raw: String): String? = raw.trim().uppercase().takeIf(CODE::matches)

    /** Refuses a bind while the campaign of [summary] does not run at [now]. */
    fun check(summary: ReferralSummary, now: Long) {
        if (!isActive(summary, now)) throw ReferralFailure("CAMPAIGN_ENDED", "活动已结束")
    }

    /** Whether the server refused a write for good (a retry with the same request would be refused too). */
    fun isDefiniteFailure(error: Throwable): Boolean = error is ReferralFailure && error.httpCode in 400..499 && error.httpCode != 401 && error.httpCode != 408 && error.httpCode != 429
}
