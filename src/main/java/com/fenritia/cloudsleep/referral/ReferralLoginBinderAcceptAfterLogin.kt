/*
 * Binds a signed-in owner to a referral and shows a single localized message for the outcome. It
 * looks up any existing record first and stops early when that record is already bound. Otherwise
 * it either rebinds the existing record or parses, validates and binds the raw code, with the bind
 * calls on Dispatchers.IO. Any failure other than cancellation becomes a message from
 * ErrorMessages, which is also told whether a record for the owner now exists.
 */
package com.fenritia.cloudsleep.referral

import android.content.Context
import com.fenritia.cloudsleep.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Binds [owner] to the referral behind [rawCode] once login has finished, unless the owner is
 * already bound, and shows the outcome to the user.
 */
internal suspend fun acceptAfterLogin(
    app: Context,
    owner: ShareTarget,
    rawCode: String,
) {
    val repository = ReferralRepository(app, UploadDatabases(false))
    try {
        val existing = repository.findExisting(owner)
        // An owner that is already bound needs nothing more.
        if (existing?.bindResult?.isBound() == true) return

        // When a record exists but is unbound, it is rebound from what is stored, and rawCode is
        // not used at all.
        val result = if (existing != null) {
            withContext(Dispatchers.IO) { repository.bindExisting(owner) }
        } else {
            // No code to bind.
            if (rawCode.isBlank()) return
            // A code that fails to parse shows referral_invalid and ends before any session is
            // opened.
            val parsedCode = ReferralCodeValidator.parse(rawCode)
                ?: return MixSquarePublishResult.show(app, owner, app.getString(R.string.referral_invalid))
            val ready = repository.openSession()
            ReferralCodeValidator.check(ready, repository.policy.config())
            val candidate = repository.fetchCandidate(owner, parsedCode)
            // Ineligible and expired candidates throw, so they reach the generic catch and get
            // their message from ErrorMessages, not from the when below.
            if (!candidate.status.isEligible()) {
                throw ReferralFailure(candidate.status.message.orEmpty(), "Ineligible")
            }
            if (!repository.policy.isNotExpired(candidate.expiresAt)) {
                throw ReferralFailure("CANDIDATE_EXPIRED", "Expired")
            }
            withContext(Dispatchers.IO) { repository.bind(owner, parsedCode, candidate) }
        }
        MixSquarePublishResult.show(
            app,
            owner,
            app.getString(
                when {
                    // Only a BOUND result that is newly bound shows success; BOUND with newlyBound
                    // false falls to referral_bind_failed, as does any unlisted status.
                    result.status == "BOUND" && result.newlyBound -> R.string.referral_bound
                    result.status == "RESERVED" -> R.string.referral_pending_claim
                    result.status == "CONSUMED_REJECTED" -> R.string.referral_bind_rejected
                    else -> R.string.referral_bind_failed
                },
            ),
        )
    } catch (cause: CancellationException) {
        // Rethrown so a cancelled coroutine stays cancelled instead of showing an error message.
        throw cause
    } catch (cause: Exception) {
        // A lookup that itself fails counts as no residue.
        val residue = runCatching { repository.findExisting(owner) != null }.getOrDefault(false)
        MixSquarePublishResult.show(
            app,
            owner,
            ErrorMessages.messageFor(app, cause, residue),
        )
    }
}
