/*
 * A null stamp counts as current; otherwise the current-session checker decides.
 */
package com.fenritia.cloudsleep.session

internal class SessionReadinessInterceptorCurrent : Function1<AuthSessionStamp?, Boolean> {
    override fun invoke(stamp: AuthSessionStamp?): Boolean {
        return stamp == null || UserSessionManager.currentSessionChecker().isCurrent(stamp)
    }
}
