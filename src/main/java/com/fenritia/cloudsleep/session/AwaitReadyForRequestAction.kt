/*
 * Suspends until the coordinator reports readiness for this stamp, without requiring a current
 * token.
 */
package com.fenritia.cloudsleep.session

internal class AwaitReadyForRequestAction(
    private val stamp: AuthSessionStamp,
) {
    suspend fun await(): AuthSessionStamp =
        UserSessionManager.coordinator().readiness(stamp, requireCurrentToken = false).await()
}
