package com.fenritia.cloudsleep.referral

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/** A referral write (enrol or bind) that was sent, kept until its outcome is known, so a retry repeats its request id. */
data class PendingReferralWrite(
    val kind: String,
    val requestId: String,
    val code: String? = null,
    val candidate: String? = null,
    val remoteId: String = "",
    val result: BindResult? = null,
) {
    val bindResult: BindResult? get() = result
}

/** A bind's outcome on the server: its id there and its status (BOUND, RESERVED, CONSUMED_REJECTED, PENDING). */
data class BindResult(val id: String, val status: String) {
    fun isComplete(): Boolean = status != "PENDING"

    fun isBound(): Boolean = status == "BOUND"
}

/** The pending writes of each owner, by kind. */
class ReferralWriteStore {
    private val writes = ConcurrentHashMap<String, PendingReferralWrite>()

    fun find(owner: String, kind: String): PendingReferralWrite? = writes["$owner/$kind"]

    fun put(owner: String, write: PendingReferralWrite) {
        writes["$owner/${write.kind}"] = write
    }

    fun remove(owner: String, kind: String) {
        writes.remove("$owner/$kind")
    }
}

class ReferralWrites(val store: ReferralWriteStore = ReferralWriteStore())

/** Stops a write whose owner is no longer the signed-in one. */
internal fun (() -> Boolean).guardWith() {
    if (!this()) throw CancellationException("referral owner changed")
}
