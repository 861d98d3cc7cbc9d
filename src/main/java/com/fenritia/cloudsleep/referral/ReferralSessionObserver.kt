/*
 * Suspends while passing each SessionManager session state to a SessionStateCollector bound to
 * this activity.
 */
package com.fenritia.cloudsleep.referral

import com.fenritia.cloudsleep.session.SessionManager

internal suspend fun ReferralActivity.observeSession() {
    SessionManager.sessionState.collect(SessionStateCollector(this))
}
