/*
 * Checks RequestSigner's HMAC-SHA256 signature over a five-line canonical text of the request. The
 * lines are the upper-cased method, the URL, and the parameters sorted with nonce, signVersion and
 * timestamp added. They are followed by the content type without its parameters and the body's
 * SHA-256. The sign helper fixes every input, so each test varies one at a time. The signed result
 * also carries back the timestamp, the nonce and signVersion "1".
 */
package com.fenritia.cloudsleep.base

import com.fenritia.cloudsleep.utils.QueryParam
import com.fenritia.cloudsleep.utils.RequestSigner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class RequestSignerTest {

    private val url = "http://127.0.0.1/api/x"

    /**
     * The defaults give an unsorted pair of parameters, one with a null value, so every call
     * exercises both the sorting and the null-as-empty rule.
     */
    private fun sign(
        method: String = "POST",
        url: String = this.url,
        params: List<QueryParam> = listOf(RequestSigner.param("b", "2"), RequestSigner.queryParam("a", null)),
        body: String? = """{"a":1}""",
        contentType: String? = "application/json; charset=utf-8",
        timestamp: String = "1700000000000",
        nonce: String = "n1",
    ) = RequestSigner.sign(method, url, params, body, contentType, timestamp, nonce)

    @Test
    fun signsTheFiveLinesUnderTheKey() {
        // HMAC-SHA256 of "POST\nhttp://127.0.0.1/api/x\na=&b=2&nonce=n1&signVersion=1&timestamp=1700000000000
        // \napplication/json\n<sha256 of the body>", worked out apart from the app.
        val signed = sign()
        // The expected value was worked out outside the app from the text above, so any change to
        // the canonical form or the key fails this assert.
        assertEquals("84eea3edf44f1e796e5b62aaa8c29d625821d3fef0ca491da9c371070ab0a4b3", signed.sign)
        assertEquals("1700000000000", signed.timestamp)
        assertEquals("n1", signed.nonce)
        assertEquals("1", signed.signVersion)
    }

    @Test
    fun sameRequestSignsAlikeAndEverySignedPartChangesTheSign() {
        val sign = sign().sign
        // Parameter order, a null value as empty, the method's case and the content type's
        // parameters do not change what is signed.
        assertEquals(sign, sign(params = listOf(QueryParam("a", ""), QueryParam("b", "2"))).sign)
        assertEquals(sign, sign(method = "post", contentType = "application/json").sign)
        // Each entry changes one signed input (a parameter's value, a dropped parameter, method,
        // URL, body, content type, timestamp or nonce), and each must give a different sign.
        listOf(
            sign(params = listOf(QueryParam("b", "3"), QueryParam("a", null))),
            sign(params = listOf(QueryParam("b", "2"))),
            sign(method = "GET"),
            sign(url = "http://127.0.0.1/api/y"),
            sign(body = "{}"),
            sign(contentType = "multipart/form-data"),
            sign(timestamp = "1700000000001"),
            sign(nonce = "n2"),
        ).forEach { assertNotEquals(sign, it.sign) }
    }

    @Test
    fun eachRequestGetsItsOwnNonce() {
        // The two-argument sign makes up the nonce itself, so two calls for the same request get
        // different ones.
        assertNotEquals(RequestSigner.sign("GET", url).nonce, RequestSigner.sign("GET", url).nonce)
    }
}
