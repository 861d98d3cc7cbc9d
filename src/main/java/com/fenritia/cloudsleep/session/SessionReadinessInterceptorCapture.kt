/*
 * Captures a request's session stamp for the given key via UserSessionManager.
 */
package com.fenritia.cloudsleep.session

internal class SessionReadinessInterceptorCapture : Function1<String, AuthSessionStamp> {
    override fun invoke(sessionKey: String): AuthSessionStamp {
        return UserSessionManager.captureRequestSession(sessionKey)
    }
}
