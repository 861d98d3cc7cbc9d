/*
 * Finishes the activity after 1.2 seconds unless it is already closing.
 */
package com.fenritia.cloudsleep.membership

import kotlinx.coroutines.delay

internal suspend fun MembershipActivity.finishAfterDelay() {
    delay(1200)
    if (!isFinishing && !isDestroyed) {
        finish()
    }
}
