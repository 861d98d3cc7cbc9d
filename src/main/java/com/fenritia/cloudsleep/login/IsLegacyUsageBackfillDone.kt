/*
 * Reads the backfill flag from UserSession, giving false when it was never stored.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.utils.UserSession

internal fun isLegacyUsageBackfillDone(): Boolean {
    return UserSession.getBoolean("key_legacy_usage_backfill_done", false)
}
