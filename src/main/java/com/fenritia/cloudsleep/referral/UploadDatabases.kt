package com.fenritia.cloudsleep.referral

/**
 * The clock a referral repository reads expiries against (the name is the tree's; it is no database):
 * [monotonic] counts time since boot ([ReferralClockSource]), otherwise the wall clock, on which the
 * server's expiries are given.
 */
class UploadDatabases(private val monotonic: Boolean) : ReferralClock {
    override fun currentTimeMillis(): Long = if (monotonic) ReferralClockSource() else System.currentTimeMillis()
}
