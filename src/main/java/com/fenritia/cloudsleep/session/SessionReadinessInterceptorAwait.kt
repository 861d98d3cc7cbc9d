/*
 * Blocks an outgoing request until its session stamp is ready. The request is refused with
 * IOException when the transition gate is not IDLE, before or after waiting, or when the stamp
 * stops being current.
 */
package com.fenritia.cloudsleep.session

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking

internal class SessionReadinessInterceptorAwait : Function1<AuthSessionStamp, AuthSessionStamp> {
    override fun invoke(stamp: AuthSessionStamp): AuthSessionStamp {
        return try {
            val gate: SessionTransitionGate = UserSessionManager.transitionGate
            if (gate.currentOwner.get() !== SessionTransitionGate.Owner.IDLE) {
                throw IOException("Session is changing")
            }

            // runBlocking holds the calling thread until awaitReadyForRequest returns, and the
            // empty context gives that wait its own event loop.
            var result = runBlocking (context = EmptyCoroutineContext){
                awaitReadyForRequest(stamp)
            }
            // This is checked again because a logout or account switch can start while the request
            // waits.
            if (!UserSessionManager.currentSessionChecker().isCurrent(result) ||
                gate.currentOwner.get() !== SessionTransitionGate.Owner.IDLE
            ) {
                throw IOException("Login session changed before request")
            }
            result
        } catch (e: CancellationException) {
            throw IOException("Session initialization was interrupted", e)
        }
    }
}
