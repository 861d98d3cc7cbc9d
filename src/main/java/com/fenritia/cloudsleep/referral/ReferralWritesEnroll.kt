/*
 * Runs an enroll request under a per-owner pending entry, whose requestId is reused across
 * retries. The entry is only dropped on a definite failure while current() holds.
 */
package com.fenritia.cloudsleep.referral

import java.util.UUID
import java.util.concurrent.CancellationException

private suspend fun <T> ReferralWrites.enrollWith(
    current: () -> Boolean,
    owner: String,
    send: suspend (String) -> T,
): T {
    current.guardWith()
    val pending = store.find(owner, "enroll") ?: PendingReferralWrite(
        "enroll",
        UUID.randomUUID().toString(),
    ).also { store.put(owner, it) }
    store.put(owner, pending)
    try {
        val referralForQuery = pending.requestId
        // The second guard means a result is only returned if current still passes after send.
        return send(referralForQuery).also { current.guardWith() }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        if (current() && ReferralCodeValidator.isDefiniteFailure(error)) {
            store.remove(owner, "enroll")
        }
        throw error
    }
}
