/*
 * Checked exception for a failed referral refresh that keeps the underlying throwable as its
 * cause.
 */
package com.fenritia.cloudsleep.referral;

import androidx.compose.runtime.internal.StabilityInferred;

@StabilityInferred(parameters = 0)
public final class ReferralRefreshFailed extends Exception {
    public static final int $stable = 8;

    public ReferralRefreshFailed(Throwable throwable) {
        super("Referral refresh failed", throwable);
    }
}
