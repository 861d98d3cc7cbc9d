package com.fenritia.cloudsleep.membership

import api.BaseUrlProvider
import com.fenritia.cloudsleep.session.ApiErrorHandler
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * One answer of the membership API: [code] is the envelope's code (the HTTP status when the body
 * has none), [body] its data; [data] is the same value under the name the gift-popup and order
 * callers use.
 */
data class MembershipApiResponse<T>(
    val code: Int,
    val body: T?,
    val errorCode: String? = null,
    val errorMessage: String? = null,
) {
    val data: T?
        get() = body
}

/** The server's answer to a gift-popup acknowledgement. */
data class MembershipGiftPopupAck(val acknowledged: Boolean = false)

/** The answer to cancelling auto-renew: the entitlement after it and the subscription it ended. */
data class CancelMembershipSubscriptionResponse(
    val entitlement: MembershipEntitlement = MembershipEntitlement(),
    val subscription: MembershipSubscription? = null,
)

/** The membership paths of the app's backend, signed in with the stored token. */
class MembershipRepository {

    private val gson = Gson()

    suspend fun fetchProducts() = call("GET", "api/membership/products", null, MembershipProductsResponse::class.java)

    suspend fun fetchEntitlement() = call("GET", "api/membership/status", null, MembershipEntitlement::class.java)

    suspend fun createOrder(productId: String, channel: String) = call(
        "POST", "api/membership/orders",
        JsonObject().apply { addProperty("productId", productId); addProperty("payChannel", channel) },
        MembershipOrderResponse::class.java,
    )

    suspend fun fetchOrder(orderId: String) =
        call("GET", "api/membership/orders/$orderId", null, MembershipOrderResponse::class.java)

    suspend fun cancelSubscription() =
        call("POST", "api/membership/subscription/cancel", JsonObject(), CancelMembershipSubscriptionResponse::class.java)

    suspend fun fetchGiftPopup() = call("GET", "api/membership/gift-popup", null, MembershipGiftPopupInfo::class.java)

    suspend fun acknowledgeGiftPopup(popupKey: String) = call(
        "POST", "api/membership/gift-popup/ack",
        JsonObject().apply { addProperty("popupKey", popupKey) },
        MembershipGiftPopupAck::class.java,
    )

    /** Sends the request and reads the envelope; a 401 ends the session (ApiErrorHandler). */
    private suspend fun <T> call(method: String, path: String, json: JsonObject?, type: Class<T>): MembershipApiResponse<T> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(BaseUrlProvider.url(path)).apply {
                UserSession.getAuthToken()?.let { header("Authorization", "Bearer $it") }
                header("X-Platform", "android")
                if (method == "POST") post(json.toString().toRequestBody("application/json".toMediaType()))
            }.build()
            HttpClientProvider.client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
                val code = envelope.get("code")?.takeIf { it.isJsonPrimitive }?.asInt ?: response.code
                ApiErrorHandler.handle(response.code, code, "membership $path")
                val data: JsonElement? = envelope.get("data")?.takeIf { !it.isJsonNull }
                MembershipApiResponse(
                    code,
                    if (code == 200 && data != null) gson.fromJson(data, type) else null,
                    envelope.get("errorCode")?.takeIf { it.isJsonPrimitive }?.asString,
                    (envelope.get("message") ?: envelope.get("msg"))?.takeIf { it.isJsonPrimitive }?.asString,
                )
            }
        }
}
