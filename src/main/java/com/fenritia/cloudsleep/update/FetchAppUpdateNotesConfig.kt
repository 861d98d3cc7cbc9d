/*
 * Fetches Android update notes for one locale by signing query parameters, sending a GET with the
 * supplied headers, and unwrapping the JSON envelope. A failed status, a blank or unparseable
 * body, or an envelope code other than 200 throws IOException, and a missing payload returns null.
 */
package com.fenritia.cloudsleep.update

import com.google.gson.JsonObject
import com.fenritia.cloudsleep.utils.RequestSigner
import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

internal suspend fun fetchAppUpdateNotesConfig(
    api: AppUpdateNotesApi,
    locale: String,
): AppUpdateNotesConfig? {
    val normalizedLocale = locale.trim().also {
        // After trimming, only zh-CN and en-US pass, so " en-US " is accepted and fr-FR throws
        // IllegalArgumentException.
        require(it == "zh-CN" || it == "en-US")
    }
    val endpoint = api.baseUrlProvider()
    val businessParams = listOf(
        RequestSigner.queryParam("platform", "ANDROID"),
        RequestSigner.queryParam("locale", normalizedLocale),
    )
    // The signer sees only the business params, and timestamp, nonce, the optional signVersion and
    // sign are appended after them.
    val signed = api.signer(endpoint, businessParams)
    val url = endpoint.toHttpUrl().newBuilder().apply {
        businessParams.forEach { addQueryParameter(it.name, it.value ?: "") }
        addQueryParameter("timestamp", signed.timestamp)
        addQueryParameter("nonce", signed.nonce)
        signed.signVersion?.let { addQueryParameter("signVersion", it) }
        addQueryParameter("sign", signed.sign)
    }.build()
    val request = Request.Builder().url(url).get().apply {
        api.headersProvider().forEach { (name, value) ->
            val trimmed = value.trim()
            if (trimmed.isNotEmpty()) header(name, trimmed)
        }
        // Authorization is removed even if headersProvider supplies it.
        removeHeader("Authorization")
    }.build()
    api.clientProvider().newCall(request).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        if (body.isBlank()) throw IOException("Empty update-notes response")
        val root = runCatching { api.gson.fromJson(body, JsonObject::class.java) }
            .getOrElse { throw IOException("Invalid update-notes response", it) }
        // An absent or non-numeric code falls back to the HTTP status, so a 200 response without a
        // code field passes.
        val code = runCatching { root.get("code")?.asInt }.getOrNull() ?: response.code
        if (code != 200) throw IOException("API $code")
        // data is preferred over obj, and JSON null in both gives a null result.
        val payload = root.get("data")?.takeUnless { it.isJsonNull } ?: root.get("obj")
            ?.takeUnless { it.isJsonNull }
        return payload?.let { api.gson.fromJson(it, AppUpdateNotesConfig::class.java) }
    }
}
