/*
 * Exposes elapsed realtime, in milliseconds since boot, as a function returning Long.
 */
package com.fenritia.cloudsleep.referral

import android.os.SystemClock

internal object ReferralClockSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
