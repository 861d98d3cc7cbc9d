package com.fenritia.cloudsleep.referral

import com.fenritia.cloudsleep.session.SessionManager
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The referral paths of the backend (api/referral/...); [request] sends one. */
class ReferralApi

/**
 * Who a referral request is made for: the signed-in session's token, user and generation at the time
 * it was captured. It stays current until the account changes.
 */
class FormattedMessage(val token: String, val userId: String, val generation: Long) {
    fun isCurrent(): Boolean = token.isNotBlank() && SessionManager.isCurrent(generation) &&
        UserSession.accessToken() == token
}

/** The owner of the referral screen's data: the same captured session. */
typealias ReferralOwner = FormattedMessage

/** Captures the session the referral screen works for. */
class ReferralOwnerProvider {
    fun capture(): ReferralOwner = UserSession.current().let { FormattedMessage(it.token, it.userId, it.generation) }
}

/** Hands an OkHttp answer (or failure) to the coroutine waiting for it. */
internal class ResponseCallback(private val continuation: CancellableContinuation<Response>) : Callback {
    override fun onResponse(call: Call, response: Response) = continuation.resume(response) { response.close() }

    override fun onFailure(call: Call, e: IOException) {
        if (!continuation.isCancelled) continuation.resumeWithException(e)
    }
}
