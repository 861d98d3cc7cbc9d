/*
 * Turns a referral reply's body into its data object, raising ReferralFailure when the body is not
 * JSON, on any 401, or when the envelope's code is not 200.
 */
package responses

import com.fenritia.cloudsleep.referral.ReferralFailure
import org.json.JSONObject

/** Reads the backend's envelope of a referral answer: its data, or a [ReferralFailure] with the server's code. */
object ReferralResponseParser {

    fun parse(body: String, httpCode: Int, onUnauthorized: () -> Unit, path: String): JSONObject {
        val json = runCatching { JSONObject(body) }.getOrNull()
            ?: throw ReferralFailure("BAD_RESPONSE", "referral $path: HTTP $httpCode", httpCode)
        // A body without a code falls back to the HTTP status, so HTTP 404 with no code field
        // fails as HTTP_404.
        val code = json.optInt("code", httpCode)
        val message = json.optString("msg").ifBlank { json.optString("message") }
        if (httpCode == 401 || code == 401) {
            onUnauthorized()
            throw ReferralFailure("UNAUTHORIZED", message, 401)
        }
        if (code != 200) throw ReferralFailure(json.optString("errorCode").ifBlank { "HTTP_$code" }, message, code)
        return json.optJSONObject("data") ?: JSONObject()
    }
}
