package com.fenritia.cloudsleep.referral

import android.content.Context
import com.fenritia.cloudsleep.R

/** The text a referral failure shows: the server's message when it gave one, else a general one. */
object ReferralErrorMessages {
    fun messageFor(context: Context, error: Throwable, afterWrite: Boolean): String {
        val serverMessage = (error as? ReferralFailure)?.message?.takeIf { error.httpCode != 0 && it.isNotBlank() }
        return serverMessage ?: context.getString(if (afterWrite) R.string.referral_refresh_failed else R.string.referral_request_failed)
    }
}
