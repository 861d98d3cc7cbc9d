/*
 * Fetches the community group configuration with a signed GET request and turns the JSON envelope
 * into a CommunityGroupResult. fetch builds the URL from BaseUrlProvider, asks RequestSigner for a
 * timestamp, nonce, optional version and signature, and appends them as query parameters. The
 * blocking call runs on the IO dispatcher. Transport, HTTP status and parse failures surface as
 * IOException, while the envelope's own code and message are passed through unchecked.
 */
package com.fenritia.cloudsleep.community

import com.google.gson.Gson
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.fenritia.cloudsleep.utils.RequestSigner
import api.BaseUrlProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import java.io.IOException

class CommunityGroupApi {

    private val gson = Gson()

    suspend fun fetch(): CommunityGroupResult = withContext(Dispatchers.IO) {
        val actualUrl = BaseUrlProvider.url("/api/app-config/community-group")
        val signed = RequestSigner.sign("GET", actualUrl)
        // RequestSigner receives actualUrl without these parameters, so the signature does not
        // cover them.
        val url = actualUrl.toHttpUrl().newBuilder().apply {
            addQueryParameter("timestamp", signed.timestamp)
            addQueryParameter("nonce", signed.nonce)
            signed.signVersion?.let { addQueryParameter("signVersion", it) }
            addQueryParameter("sign", signed.sign)
        }.build()
        val request = Request.Builder()
            .url(url)
            .get()
            .build()
        HttpClientProvider.client.newCall(request).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                throw IOException("HTTP ${resp.code}")
            }
            if (raw.isBlank()) {
                throw IOException("Empty community group response")
            }
            val root = runCatching { gson.fromJson(raw, JsonObject::class.java) }
                .getOrElse { throw IOException("Invalid community group response", it) }
            // A missing or non-numeric code falls back to the HTTP status, for example 200.
            val code = runCatching { root.get("code")?.asInt }.getOrNull() ?: resp.code
            // Falls back to "msg" when "message" is missing or blank
            val message = (runCatching { root.get("message")?.asString }.getOrNull() ?: "")
                .ifBlank { runCatching { root.get("msg")?.asString }.getOrNull() ?: "" }
            // A missing obj or a JSON null obj yields null rather than a parse attempt.
            val obj = root.get("obj")
                ?.takeUnless { it is JsonNull }
                ?.let { gson.fromJson(it, CommunityGroupConfig::class.java) }
            return@withContext CommunityGroupResult(code = code, message = message, obj = obj)
        }
    }
}
