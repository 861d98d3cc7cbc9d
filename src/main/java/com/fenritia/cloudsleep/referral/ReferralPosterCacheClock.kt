package com.fenritia.cloudsleep.referral

/** Wall-clock time source for the poster cache. */
internal object ReferralPosterCacheClock : () -> Long {
    /**
     * Milliseconds since the epoch, on the same scale as File.lastModified.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
