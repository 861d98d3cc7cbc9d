/*
 * Submits or resumes the pending "bind" write for an owner. An existing entry must match the
 * requested code, and a new entry needs both a code and a candidate. A complete stored result is
 * returned at once. Otherwise the stored remoteId decides whether the write is queried or
 * submitted.
 */
package com.fenritia.cloudsleep.referral

import java.util.UUID
import java.util.concurrent.CancellationException

internal suspend fun ReferralWrites.bindCandidate(
    current: () -> Boolean,
    owner: String,
    code: String?,
    beforeNewSubmission: () -> Unit,
    query: suspend (String) -> BindResult,
    submit: suspend (PendingReferralWrite) -> BindResult,
    candidate: String?,
): BindResult {
    current.guardWith()
    val existing = store.find(owner, "bind")
    if (existing != null && code != null && existing.code != code) {
        throw ReferralFailure("PENDING_OTHER", "Original application must be recovered")
    }
    val local = if (existing == null) {
        if (code == null || candidate == null) {
            throw ReferralFailure("NO_PENDING", "No pending application")
        }
        PendingReferralWrite("bind", UUID.randomUUID().toString(), code, candidate)
            .also { store.put(owner, it) }
    } else {
        existing
    }
    val remoteId = local.remoteId
    store.put(owner, local)
    // A complete stored result returns early, so neither the preparation step, the query nor the
    // submit runs again.
    local.result
        ?.takeIf { it.isComplete() }
        ?.let { return it }
    // A fresh submission runs its preparation first; a failure there drops the new pending entry.
    if (existing == null) {
        try {
            current.guardWith()
            beforeNewSubmission()
        } catch (error: Exception) {
            // The new entry is only removed while current() still holds, so a stale call leaves
            // the store untouched.
            if (current()) {
                store.remove(owner, "bind")
            }
            throw error
        }
    }
    try {
        // A non-blank remoteId is only stored after an earlier result, so that write is queried
        // instead of being submitted a second time.
        val result = if (remoteId.isNotBlank()) {
            query(remoteId)
        } else {
            submit(local)
        }
        current.guardWith()
        // The result and its id are saved so that a retry can return the result or query by that
        // id.
        store.put(owner, local.copy(remoteId = result.id, result = result))
        return result
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        val definite = current() && ReferralCodeValidator.isDefiniteFailure(error)
        val sourceEligibilityError = (error as? ReferralFailure)?.errorCode in setOf(
            "INVALID_CANDIDATE",
            "CANDIDATE_EXPIRED",
        )
        // For example, a resumed entry that fails definitely with CANDIDATE_EXPIRED is kept, but a
        // new entry that fails the same way is dropped.
        if (definite && (existing == null || !sourceEligibilityError)) {
            store.remove(owner, "bind")
        }
        throw error
    }
}
