/*
 * Uploads one progress request and turns the HTTP status, plus an optional "code" field in a JSON
 * body, into an upload result.
 */
package com.fenritia.cloudsleep.timetraker

import org.json.JSONObject

internal class NetworkPlayProgressUploader {
    /** Sends one row: 401 is a refused sign-in, another 4xx or refusal drops the row, the rest is retried. */
    suspend fun upload(request: PlayProgressRequest): PlayProgressUploadResult {
        val (code, body) = try {
            DefaultPlayProgressRequestExecutor().execute(request)
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            // Any exception other than cancellation, such as a network error, counts as retryable.
            return PlayProgressUploadResult.RETRYABLE_FAILURE
        }
        // If the body isn't a JSON object or has no "code" field, the HTTP status is used instead.
        val envelopeCode = runCatching { JSONObject(body).optInt("code", code) }.getOrDefault(code)
        return when {
            code == 401 || envelopeCode == 401 -> PlayProgressUploadResult.AUTH_FAILURE
            code >= 500 -> PlayProgressUploadResult.RETRYABLE_FAILURE
            // A 2xx status also needs an envelope code of 200. For example, HTTP 200 with body
            // {"code":500} falls through to dropped and is not retried.
            code in 200..299 && envelopeCode == 200 -> PlayProgressUploadResult.SUCCESS
            else -> PlayProgressUploadResult.DROPPED_FAILURE
        }
    }
}
