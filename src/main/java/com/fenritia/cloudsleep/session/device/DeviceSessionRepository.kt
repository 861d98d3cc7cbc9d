package com.fenritia.cloudsleep.session.device

import api.BaseUrlProvider
import com.fenritia.cloudsleep.network.error.ApiErrorMapper
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tellalor.net.Get
import com.tellalor.net.Post
import kotlinx.coroutines.coroutineScope
import okhttp3.Response

/** A page of the account's device sessions. */
data class DeviceSessionPage(val total: Int, val items: List<DeviceSessionInfo>)

/** Where the device list screen reads and removes the account's device sessions. */
interface DeviceSessionDataSource {
    suspend fun fetchPage(): DeviceSessionPage
    suspend fun removeSession(sessionId: String)
}

/** Removes a device through [removeWithAuth], the signed call of the data source. */
class DeviceRemovalCoordinator(private val removeWithAuth: suspend (String) -> Unit) {
    suspend fun remove(device: DeviceSessionInfo) = removeWithAuth(device.sessionId)
}

/** What the device list screen shows. */
data class SessionsUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val totalCount: Int = 0,
    val sessions: List<DeviceSessionInfo> = emptyList(),
    val notice: String? = null,
    val error: com.fenritia.cloudsleep.network.error.ApiError? = null,
    /** Counts the answers, so that each error is reported once. */
    val eventId: Long = 0L,
) {
    /** The session of this device, as the server marks it. */
    val currentSessionId: String get() = sessions.firstOrNull { it.isCurrent }?.sessionId.orEmpty()
}

/**
 * The signed-in account's device sessions on the server (api/user/sessions...), with the signed-in
 * token; a refused call throws ApiFailureException.
 */
class DeviceSessionRepository : DeviceSessionDataSource {

    override suspend fun fetchPage(): DeviceSessionPage {
        val data = call(false, "/api/user/sessions")?.asJsonObject ?: JsonObject()
        val items = data.getAsJsonArray("items")?.map { item ->
            val device = item.asJsonObject
            DeviceSessionInfo(
                sessionId = device.get("sessionId").asString,
                displayName = device.get("displayName")?.asString.orEmpty(),
                platform = device.get("platform")?.asString.orEmpty(),
                lastActiveAt = device.get("lastActiveAt")?.asLong ?: 0L,
                isCurrent = device.get("isCurrent")?.asBoolean ?: false,
            )
        }.orEmpty()
        return DeviceSessionPage(data.get("total")?.asInt ?: items.size, items)
    }

    override suspend fun removeSession(sessionId: String) {
        call(true, "/api/user/sessions/remove", JsonObject().apply { addProperty("sessionId", sessionId) })
    }

    /** Ends this device's session on the server (the profile screen's logout). */
    suspend fun logoutCurrentSession() {
        call(true, "/api/user/logout")
    }

    private suspend fun call(post: Boolean, path: String, body: JsonObject? = null): JsonElement? {
        val url = BaseUrlProvider.url(path)
        val token = UserSession.getToken()
        val response = coroutineScope {
            if (post) {
                Post<Response>(url) { setHeader("Authorization", "Bearer $token"); json(body?.toString() ?: "{}") }.await()
            } else {
                Get<Response>(url) { setHeader("Authorization", "Bearer $token") }.await()
            }
        }
        val text = response.use { it.body?.string().orEmpty() }
        val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: throw ApiFailureException(ApiErrorMapper.map(response.code, null, text))
        val code = envelope.get("code")?.asInt ?: response.code
        if (code != 200) {
            throw ApiFailureException(
                ApiErrorMapper.map(if (code == 401) 401 else response.code, envelope.get("errorCode")?.asString, envelope.get("msg")?.asString)
            )
        }
        return envelope.get("data")?.takeIf { !it.isJsonNull }
    }
}
