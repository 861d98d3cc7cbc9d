/*
 * Writes the backfill flag under the same key that isLegacyUsageBackfillDone reads.
 */
package com.fenritia.cloudsleep.login

import com.fenritia.cloudsleep.utils.UserSession

internal fun setLegacyUsageBackfillDone(done: Boolean) {
    UserSession.putBoolean("key_legacy_usage_backfill_done", done)
}
