/*
 * Runs the session initializer for one captured stamp and publishes it as ready only if the login
 * is unchanged afterwards. The initializer runs outside owner.lock. The check and the writes to
 * readySession and preparedTokens happen under the lock, so they are seen together.
 */
package com.fenritia.cloudsleep.session

import java.io.IOException
import kotlinx.coroutines.withTimeout

internal class SessionFlightTask(
    private val owner: SessionReadinessCoordinator,
    private val current: AuthSessionStamp
) {
    suspend fun run(): AuthSessionStamp {
        // Throws a timeout cancellation if initialization takes more than 30 seconds, and nothing
        // is marked ready in that case.
        withTimeout(30000L) {
            owner.initializer.invoke(current)
        }
        val ready = synchronized(owner.lock) {
            val stillCurrent = owner.sessionProvider.invoke()
            // A blank token (logged out) or a different generation discards the work, even if the
            // token text matches.
            if (stillCurrent.token.isBlank() || stillCurrent.generation != current.generation) {
                throw IOException("Login session changed during initialization")
            }
            owner.readySession = stillCurrent
            owner.preparedTokens.add(stillCurrent.token)
            stillCurrent
        }
        return ready
    }
}
