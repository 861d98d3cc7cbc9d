package com.fenritia.cloudsleep.utils

import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** One query parameter of a signed request; a null value is sent, and signed, as empty. */
data class QueryParam(val name: String, val value: String?)

/** What a signed request sends beside its own parameters (in the query, or in a form). */
data class SignedRequestParams(
    val timestamp: String,
    val nonce: String,
    val signVersion: String?,
    val sign: String,
)

/**
 * Signs requests to the app's backend. The sign is the lowercase hex HMAC-SHA256, under the
 * signing key, of five lines:
 * 1. the method in upper case;
 * 2. the URL as called, without the query;
 * 3. the query: the request's parameters with timestamp, nonce and signVersion, sorted by name
 *    and then value, as name=value joined by '&';
 * 4. the content type's media type in lower case, without parameters such as a multipart
 *    boundary (empty when there is no body);
 * 5. the hex SHA-256 of the body text (of "" when none is signed, as for a multipart form).
 * The key here is a placeholder: the real one is the backend's secret and not part of this tree.
 */
object RequestSigner {

    const val SIGN_VERSION = "1"
    private const val SIGN_KEY = "YOUR_API_SIGN_KEY"

    @JvmStatic
    fun queryParam(name: String, value: String?): QueryParam = QueryParam(name, value)

    @JvmStatic
    fun param(name: String, value: String?): QueryParam = QueryParam(name, value)

    /** Signs a request now, with the current time and a fresh nonce. */
    @JvmStatic
    @JvmOverloads
    fun sign(
        method: String,
        url: String,
        params: List<QueryParam> = emptyList(),
        body: String? = null,
        contentType: String? = null,
    ): SignedRequestParams = sign(
        method, url, params, body, contentType,
        System.currentTimeMillis().toString(), UUID.randomUUID().toString().replace("-", ""),
    )

    internal fun sign(
        method: String,
        url: String,
        params: List<QueryParam>,
        body: String?,
        contentType: String?,
        timestamp: String,
        nonce: String,
    ): SignedRequestParams {
        val query = (params + listOf(
            QueryParam("timestamp", timestamp),
            QueryParam("nonce", nonce),
            QueryParam("signVersion", SIGN_VERSION),
        ))
            .map { it.name to it.value.orEmpty() }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { (name, value) -> "$name=$value" }
        val canonical = listOf(
            method.uppercase(),
            url.substringBefore('?'),
            query,
            contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty(),
            hex(MessageDigest.getInstance("SHA-256").digest(body.orEmpty().toByteArray(Charsets.UTF_8))),
        ).joinToString("\n")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SIGN_KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sign = hex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
        return SignedRequestParams(timestamp, nonce, SIGN_VERSION, sign)
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
