/*
 * Builds, signs and sends one referral API call with OkHttp, then suspends until the response body
 * has been parsed into JSON. The query pairs are signed together with the method, full URL and any
 * JSON body. The same pairs, plus the signature fields, are then appended to the URL. An
 * authenticated call is refused before any signing or network work when its owner is missing or no
 * longer current.
 */
package com.fenritia.cloudsleep.referral

import api.BaseUrlProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import kotlinx.coroutines.suspendCancellableCoroutine
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.UserSession
import com.fenritia.cloudsleep.leaderboard.AuthFailureAction
import identity.GuestIdProvider
import network.HttpClientProvider as ReferralHttp
import responses.ReferralResponseParser

internal suspend fun ReferralApi.request(
    owner: FormattedMessage?,
    authenticated: Boolean,
    path: String,
    query: Map<String, String> = emptyMap(),
    payload: JSONObject? = null,
    method: String = if (payload == null) "GET" else "POST"
): JSONObject {
    val token = owner?.token.orEmpty()
    // Read before the network call and later handed to AuthFailureAction, so it reflects the
    // session at send time rather than at response time.
    val authScope = UserSession.current()
    if (authenticated && (owner == null || !owner.isCurrent())) {
        throw ReferralFailure("ACCOUNT_CHANGED", "账号已切换，请重新打开")
    }
    val apiUrl = BaseUrlProvider.url("/api/referral" + path)
    val signParams = query.map { (key, value) -> RequestSigner.param(key, value) }
    val signed = RequestSigner.sign(
        method,
        apiUrl,
        signParams,
        body = payload?.toString(),
        contentType = if (payload == null) null else "application/json"
    )
    // Query order is the caller's pairs first, then timestamp, nonce, signVersion when present,
    // and sign, all taken from the one signing result.
    val httpUrl = apiUrl.toHttpUrl().newBuilder().apply {
        query.forEach { (key, value) -> addQueryParameter(key, value) }
        addQueryParameter("timestamp", signed.timestamp)
        addQueryParameter("nonce", signed.nonce)
        signed.signVersion?.let { addQueryParameter("signVersion", it) }
        addQueryParameter("sign", signed.sign)
    }.build()
    val request = Request.Builder().url(httpUrl).apply {
        GuestIdProvider.getRequestHeader().forEach { (name, value) ->
            if (value.isNotBlank()) header(name, value)
        }
        header("X-Platform", "android")
        if (authenticated) header("Authorization", "Bearer $token")
        if (payload == null) get() else post(payload.toString().toRequestBody("application/json".toMediaType()))
    }.build()
    val call = ReferralHttp.client.newCall(request)
    // Cancelling the coroutine cancels the OkHttp call; use closes the response after its body
    // string has been read and parsed.
    return suspendCancellableCoroutine<Response> { continuation ->
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(ResponseCallback(continuation))
    }.use { response ->
        ReferralResponseParser.parse(
            response.body?.string().orEmpty(),
            response.code,
            AuthFailureAction(authenticated, owner, authScope),
            path
        )
    }
}
