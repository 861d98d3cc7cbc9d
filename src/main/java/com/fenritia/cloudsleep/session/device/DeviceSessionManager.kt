package com.fenritia.cloudsleep.session.device

import com.fenritia.cloudsleep.login.LoginModel
import com.fenritia.cloudsleep.network.error.ApiFailureException
import com.google.gson.JsonObject

/** A device-limit answer to a sign-in: the account's devices, and until when one may be replaced. */
data class DeviceLimitSession(
    val replaceToken: String,
    val expiresAt: Long,
    val maxDevices: Int,
    val devices: List<DeviceSessionInfo>,
)

/** What replacing a device signs in with. */
data class DeviceReplaceSuccess(
    val accessToken: String,
    val userId: String,
    val phone: String?,
    val loginMethod: String,
)

/**
 * The sign-in waiting for the user to free a device slot: [begin] keeps the device-limit answer,
 * [replaceSession] ends one of the listed sessions on the server and signs in in its place.
 */
class DeviceSessionManager(private val api: LoginModel) {

    private var pending: DeviceLimitSession? = null

    fun begin(payload: JsonObject, now: Long): DeviceLimitSession {
        val session = DeviceLimitSession(
            replaceToken = payload.get("replaceToken")?.asString.orEmpty(),
            expiresAt = payload.get("expiresAt")?.asLong ?: now,
            maxDevices = payload.get("maxDevices")?.asInt ?: 0,
            devices = payload.getAsJsonArray("devices")?.map { item ->
                val device = item.asJsonObject
                DeviceSessionInfo(
                    sessionId = device.get("sessionId").asString,
                    displayName = device.get("displayName")?.asString.orEmpty(),
                    platform = device.get("platform")?.asString.orEmpty(),
                    lastActiveAt = device.get("lastActiveAt")?.asLong ?: 0L,
                    isCurrent = device.get("isCurrent")?.asBoolean ?: false,
                )
            }.orEmpty(),
        )
        pending = session
        return session
    }

    /** The device-limit answer still open at [now], or null. */
    fun activeSession(now: Long): DeviceLimitSession? = pending?.takeIf { it.expiresAt > now }

    fun clear() {
        pending = null
    }

    suspend fun replaceSession(sessionId: String, now: Long): DeviceReplaceSuccess {
        val session = activeSession(now) ?: throw DeviceSessionFlowException("DEVICE_REPLACE_TOKEN_EXPIRED")
        if (session.devices.none { it.sessionId == sessionId }) throw DeviceSessionFlowException("DEVICE_SESSION_NOT_FOUND")
        val response = api.replaceSession(session.replaceToken, sessionId)
        val data = response.data
        if (response.code != 200 || data == null || data.accessToken.isBlank()) {
            if (response.message == "DEVICE_LIMIT_EXCEEDED" && response.payload != null) begin(response.payload, now)
            throw ApiFailureException(response.toApiError())
        }
        pending = null
        return DeviceReplaceSuccess(data.accessToken, data.userId, data.phone, data.loginMethod)
    }
}
