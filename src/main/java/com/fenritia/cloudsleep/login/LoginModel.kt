package com.fenritia.cloudsleep.login

import android.os.Build
import api.BaseUrlProvider
import com.fenritia.cloudsleep.network.error.ApiError
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tellalor.mvp.Destroyable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import network.HttpClientProvider
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A sign-in call's answer: the API [code] (200 is success), the server's error code as [message]
 * (e.g. "DEVICE_LIMIT_EXCEEDED"), its text, the [data] read as [T] and the raw data for the
 * special failures that carry their own (device limit, deactivated account).
 */
data class LoginResponse<T>(
    val code: Int,
    val message: String?,
    val text: String?,
    val data: T?,
    val payload: JsonObject?,
) {
    /** The failure as the app's ApiError (401 ends the session like any other call). */
    fun toApiError(): ApiError = ApiErrorMapper.map(if (code == 401) 401 else 200, message, text)
}

/** The sign-in and sign-up calls of the backend (api/user/...). */
class LoginModel : Destroyable {

    private val gson = Gson()

    suspend fun sendCode(phone: String): LoginResponse<JsonElement> =
        post("/api/user/send-code", JsonObject().apply { addProperty("phone", phone) }, JsonElement::class.java)

    suspend fun loginByCode(phone: String, verifyCode: String): LoginResponse<WechatLoginData> =
        post("/api/user/login", device().apply {
            addProperty("phone", phone)
            addProperty("verifyCode", verifyCode)
        }, WechatLoginData::class.java)

    suspend fun bindWechatPhone(pendingBindToken: String, phone: String, code: String): LoginResponse<WechatLoginData> =
        post("/api/user/bind-phone", device().apply {
            addProperty("pendingBindToken", pendingBindToken)
            addProperty("phone", phone)
            addProperty("code", code)
        }, WechatLoginData::class.java)

    suspend fun reactivate(reactivationToken: String, mode: String): LoginResponse<WechatLoginData> =
        post("/api/user/reactivate", device().apply {
            addProperty("reactivationToken", reactivationToken)
            addProperty("mode", mode)
        }, WechatLoginData::class.java)

    /** Replaces the device session [sessionId] under a device-limit answer's [replaceToken]. */
    suspend fun replaceSession(replaceToken: String, sessionId: String): LoginResponse<WechatLoginData> =
        post("/api/user/sessions/replace", device().apply {
            addProperty("replaceToken", replaceToken)
            addProperty("sessionId", sessionId)
        }, WechatLoginData::class.java)

    /** Sends the guest's favourite mixes (and, once, the local listening total) to the new account. */
    suspend fun syncFavorites(token: String, payload: SyncPayload): LoginResponse<JsonElement> =
        post("/api/user/favorites/sync", JsonObject().apply {
            addProperty("mixes", payload.mixesJson)
            addProperty("favoriteCount", payload.favoriteCount)
            payload.localTotal?.let { addProperty("localTotal", it) }
        }, JsonElement::class.java, token)

    /** POSTs [json] to [url]; [caller] names the call in the log. */
    suspend inline fun <reified T> postJson(url: String, json: String, caller: String): LoginResponse<T> =
        send(url, json, T::class.java, null, caller)

    private suspend fun <T> post(path: String, body: JsonObject, type: Class<T>, token: String? = null): LoginResponse<T> =
        send(BaseUrlProvider.url(path), body.toString(), type, token, path)

    @PublishedApi
    internal suspend fun <T> send(url: String, json: String, type: Class<T>, token: String?, caller: String): LoginResponse<T> =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url)
                .header("X-Caller", caller)
                .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            HttpClientProvider.client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                    ?: throw ApiFailureException(ApiErrorMapper.map(response.code, null, text))
                val data = envelope.get("data")?.takeIf { !it.isJsonNull }
                LoginResponse(
                    code = envelope.get("code")?.asInt ?: response.code,
                    message = envelope.get("errorCode")?.takeIf { !it.isJsonNull }?.asString,
                    text = envelope.get("msg")?.takeIf { !it.isJsonNull }?.asString,
                    data = data?.let { gson.fromJson(it, type) },
                    payload = data?.takeIf { it.isJsonObject }?.asJsonObject,
                )
            }
        }

    private fun device() = JsonObject().apply {
        addProperty("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        addProperty("platform", "android")
    }

    override fun destroy() {}
}
