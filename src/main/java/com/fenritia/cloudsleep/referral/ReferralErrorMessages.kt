package com.fenritia.cloudsleep.referral

import android.content.Context
import com.fenritia.cloudsleep.R

/** The text a referral failure shows: the server's message when it gave one, else a general one. */
object ReferralErrorMessages {
    fun message(context: Context, error: Throwable, afterWrite: Boolean): String = messageFor(context, error, afterWrite)

    fun messageFor(context: Context, error: Throwable, afterWrite: Boolean): String {
        when ((error as? ReferralFailure)?.errorCode) {
            "INVALID_CODE" -> return context.getString(R.string.referral_invalid)
            "SELF_INVITE" -> return context.getString(R.string.referral_self_invite)
            "ALREADY_BOUND" -> return context.getString(R.string.referral_already_bound)
            "CANDIDATE_EXPIRED" -> return context.getString(R.string.referral_candidate_expired)
        }
        val serverMessage = (error as? ReferralFailure)?.message?.takeIf { error.httpCode != 0 && it.isNotBlank() }
        return serverMessage ?: context.getString(if (afterWrite) R.string.referral_refresh_failed else R.string.referral_request_failed)
    }
}

/** The record and code sheets name the same texts so. */
typealias ErrorMessages = ReferralErrorMessages
typealias Errors = ReferralErrorMessages
