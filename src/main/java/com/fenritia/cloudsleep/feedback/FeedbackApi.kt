/*
 * Submits user feedback text, an optional contact and image attachments as a multipart POST, then
 * reduces the server reply to a code and message. The request URL carries signature values from
 * RequestSigner as query parameters, and the access token goes in a bearer header. The call runs
 * blocking on the IO dispatcher with a 60-second overall timeout. The reply's JSON code and
 * message fall back to the HTTP status and an empty string when missing, and the error handler
 * sees every reply before the result is returned.
 */
package com.fenritia.cloudsleep.feedback

import api.BaseUrlProvider
import com.fenritia.cloudsleep.session.ApiErrorHandler
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.UserSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object FeedbackApi {

    suspend fun submit(content: String, contact: String, images: List<FeedbackImage>): FeedbackResponse =
        withContext(Dispatchers.IO) {
            val path = "/api/feedback/submit"
            val baseUrl = BaseUrlProvider.url(path)

            // The signature is computed from the method, the base URL and the content type only;
            // the form fields and images are not passed in.
            val signed = RequestSigner.sign("POST", baseUrl, contentType = "multipart/form-data")

            // Signature parameters are sent in the query string
            val urlBuilder = baseUrl.toHttpUrl().newBuilder()
            urlBuilder.addQueryParameter("timestamp", signed.timestamp)
            urlBuilder.addQueryParameter("nonce", signed.nonce)
            val signVersion = signed.signVersion
            // When there is no version, the parameter is left out entirely rather than sent empty.
            if (signVersion != null) {
                urlBuilder.addQueryParameter("signVersion", signVersion)
            }
            urlBuilder.addQueryParameter("sign", signed.sign)
            val url = urlBuilder.build()

            val multipartBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("content", content)

            // An empty or whitespace-only contact is left out of the form.
            if (contact.isNotBlank()) {
                multipartBuilder.addFormDataPart("contact", contact)
            }

            images.forEachIndexed { index, image ->
                val timestamp = System.currentTimeMillis()
                // For example, time 1700000000000, index 2 and extension png give
                // feedback_1700000000000_2.png. The index keeps names distinct when images share a
                // millisecond, and every image uses the same field name.
                val filename = "feedback_${timestamp}_${index}.${image.extension}"
                val imageBody = image.bytes.toRequestBody("${image.mimeType}".toMediaTypeOrNull())
                multipartBuilder.addFormDataPart("images", filename, imageBody)
            }

            val requestBody = multipartBuilder.build()
            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer ${UserSession.accessToken()}")
                .post(requestBody)
                .build()

            // The derived client keeps the shared client's settings; the timeout covers the whole
            // call, including the upload.
            val client = HttpClientProvider.client.newBuilder()
                .callTimeout(60, TimeUnit.SECONDS)
                .build()

            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // A body that is not JSON gives null here, so the code and message use the
                // fallbacks below.
                val json = runCatching { JSONObject(raw) }.getOrNull()
                // An HTTP 500 with a body that is not JSON gives apiCode 500, as does JSON that
                // has no code field.
                val apiCode = json?.optInt("code", resp.code) ?: resp.code
                // The "msg" field is preferred, then "message"; if both are blank the result is an
                // empty string.
                val apiMsg = json?.optString("msg").orEmpty().ifBlank { json?.optString("message").orEmpty() }

                // This runs for successful and failed replies alike, before the response object is
                // built.
                ApiErrorHandler.handle(
                    statusCode = resp.code,
                    apiCode = apiCode,
                    tag = "FeedbackApi.submit",
                )

                FeedbackResponse(code = apiCode, msg = apiMsg)
            }
        }
}
