package com.fenritia.cloudsleep.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * Makes a signed-in session ready once: the first request of a token runs [initializer]
 * (SessionFlightTask, at most 30 s) and every request of that token waits for the same flight;
 * a token that is ready answers at once. A flight that fails is forgotten, so the next request
 * tries again.
 */
class SessionReadinessCoordinator(
    val initializer: suspend (AuthSessionStamp) -> Unit,
    val sessionProvider: () -> AuthSessionStamp,
) {
    val lock = Any()
    var readySession: AuthSessionStamp? = null
    val preparedTokens = mutableSetOf<String>()
    private var flight: Pair<String, Deferred<AuthSessionStamp>>? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The session ready for [stamp]'s token; with [requireCurrentToken], only while it is still the stored one. */
    fun readiness(stamp: AuthSessionStamp, requireCurrentToken: Boolean): Deferred<AuthSessionStamp> = synchronized(lock) {
        val current = sessionProvider()
        if (requireCurrentToken && current.token != stamp.token) {
            return CompletableDeferred<AuthSessionStamp>().apply {
                completeExceptionally(java.io.IOException("Login session changed before request"))
            }
        }
        if (stamp.token in preparedTokens && readySession?.token == stamp.token) {
            return CompletableDeferred(readySession!!)
        }
        flight?.takeIf { it.first == stamp.token && !it.second.isCompleted }?.let { return it.second }
        val started = scope.async { SessionFlightTask(this@SessionReadinessCoordinator, current).run() }
        flight = stamp.token to started
        started
    }
}
