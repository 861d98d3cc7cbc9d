/*
 * Sends a JSON body as a signed POST with a bearer token and reports the outcome as a Boolean.
 * RequestSigner signs the method, url, body and content type. Its timestamp, nonce, optional
 * signVersion and sign are then added to the url as query parameters. A blank access token returns
 * false before any request is built. A non-success status, or any exception while calling or
 * parsing, also gives false.
 */
package com.fenritia.cloudsleep.sleepreport

import com.fenritia.cloudsleep.sleepmonitor.ClipUploadHelper
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.UserSession

import network.HttpClientProvider

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import kotlin.io.use

internal suspend fun postJson(url: String, body: String): Boolean {
    val token = UserSession.accessToken()
    if (token.isBlank()) return false
    // The body is signed as this exact string, so the bytes posted below must be built from the
    // same string.
    val signed = RequestSigner.sign("POST", url, body = body, contentType = "application/json")
    val httpUrl = url.toHttpUrl()
        .newBuilder()
        .addQueryParameter("timestamp", signed.timestamp)
        .addQueryParameter("nonce", signed.nonce)
        .apply { signed.signVersion?.let { addQueryParameter("signVersion", it) } }
        .addQueryParameter("sign", signed.sign)
        .build()
    val request = Request.Builder()
        .url(httpUrl)
        .header("Authorization", "Bearer $token")
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    return runCatching {
        HttpClientProvider.client.newCall(request)
            .execute()
            .use { response ->
                if (response.isSuccessful) {
                    // The response text goes to parseResponse only for its side effects. The
                    // Boolean depends on the status alone, unless parsing throws, in which case
                    // runCatching turns the result into false.
                    ClipUploadHelper.parseResponse(response.body?.string().orEmpty())
                    true
                } else {
                    false
                }
            }
    }.getOrDefault(false)
}
