/*
 * Performs a signed, bearer-authenticated GET and returns the response parsed as JSON, or null.
 * The caller's params are both signed and appended to the url, followed by the signing fields. A
 * non-success status is turned into an exception so that it takes the same failure path as network
 * and parse errors. That path logs a redacted endpoint and message and yields null.
 */
package com.fenritia.cloudsleep.sleepreport

import android.util.Log

import com.google.gson.JsonElement
import com.fenritia.cloudsleep.sleepmonitor.ClipUploadHelper
import com.fenritia.cloudsleep.utils.QueryParam
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.UserSession

import java.io.IOException

import network.HttpClientProvider

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

import kotlin.io.use
import kotlin.text.Regex
import kotlin.text.RegexOption

internal suspend fun request(url: String, params: List<QueryParam>): JsonElement? {
    val token = UserSession.accessToken()
    // A missing token returns null at once and, unlike the other failures, writes no log line.
    if (token.isBlank()) return null
    val signed = RequestSigner.sign("GET", url, params = params)
    val httpUrl = url.toHttpUrl()
        .newBuilder()
        .apply {
            // Params are appended in list order, ahead of timestamp, nonce, signVersion and sign,
            // and are the same list that was signed.
            params.forEach { param ->
                addQueryParameter(param.name, param.value)
            }
        }
        .addQueryParameter("timestamp", signed.timestamp)
        .addQueryParameter("nonce", signed.nonce)
        .apply { signed.signVersion?.let { addQueryParameter("signVersion", it) } }
        .addQueryParameter("sign", signed.sign)
        .build()
    val request = Request.Builder()
        .url(httpUrl)
        .header("Authorization", "Bearer $token")
        .get()
        .build()
    // Throwing for a non-2xx status means, for example, a 404 reaches onFailure as "HTTP 404",
    // just like an I/O error would.
    return runCatching {
        HttpClientProvider.client.newCall(request)
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                ClipUploadHelper.parseJson(response.body?.string().orEmpty())
            }
    }.onFailure { error ->
        val endpoint = runCatching { url.toHttpUrl().encodedPath }.getOrDefault("/api/sleep")
            .let { path ->
                if (path.startsWith("/api/sleep/audio-clips/") && path.endsWith("/play-url")) {
                    "/api/sleep/audio-clips/:identifier/play-url"
                } else {
                    // Other paths are logged unchanged, including the /api/sleep fallback used
                    // when url cannot be parsed. Only audio-clip play-url paths have their middle
                    // segment replaced, so /api/sleep/audio-clips/abc/play-url logs with
                    // :identifier.
                    path
                }
            }
        // Masks any http or https URL as [url] and any run of 24 or more letters, digits,
        // underscores or hyphens as [identifier], then keeps at most 160 characters. A plain "HTTP
        // 500" passes through untouched.
        val safeMessage = error.message
            .orEmpty()
            .replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "[url]")
            .replace(Regex("[A-Za-z0-9_-]{24,}"), "[identifier]")
            .take(160)
        // When the message is empty after redaction, the exception's simple class name is logged
        // instead.
        Log.w("SleepCloudReportApi", "GET $endpoint failed: ${safeMessage.ifBlank { error.javaClass.simpleName }}")
    }.getOrNull()
}
