package com.tellalor.net.internal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred

/**
 * A request that runs apart from its caller's job (under a SupervisorJob of its own, so that its
 * failure reaches the caller through [await] instead of cancelling the caller's scope). Awaiting
 * ties it back to the caller: when the awaiting coroutine is cancelled, so is the request.
 */
class NetDeferred<T>(private val deferred: Deferred<T>) {

    suspend fun await(): T =
        try {
            deferred.await()
        } catch (e: CancellationException) {
            deferred.cancel(e)
            throw e
        }
}
