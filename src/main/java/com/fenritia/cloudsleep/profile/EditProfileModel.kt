/*
 * Reads and updates the signed-in user's profile on the server and copies each successful answer
 * into the local user cache. Both fetchProfile and updateProfile go through call, which sends the
 * request with the bearer token and parses the JSON envelope. For code 200 with an object in data,
 * call merges the answer into the cached UserInfo and saves it. getCachedUserInfo and
 * clearLocalProfileCache only touch the cache.
 */
package com.fenritia.cloudsleep.profile

import api.BaseUrlProvider
import com.fenritia.cloudsleep.database.user.UserInfoLocalModel
import com.fenritia.cloudsleep.login.ApiResponse
import com.fenritia.cloudsleep.utils.UserSession
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tellalor.net.Get
import com.tellalor.net.Post
import kotlinx.coroutines.coroutineScope
import okhttp3.Response

/** The screen's view: the profile shown, and errors. */
interface EditProfileView : com.tellalor.mvp.Marker {
    fun showProfile(data: UserInfo)
    fun showError(message: String)
}

/**
 * The signed-in user's profile: on the server (api/user/info, api/user/profile/update, with the
 * session's token) and in the local user cache (UserInfoLocalModel), which each answer updates.
 */
class EditProfileModel {

    /**
     * A getter, so each use builds a new UserInfoLocalModel rather than sharing one instance.
     */
    private val local get() = UserInfoLocalModel()

    /**
     * The cache is keyed by the session's user id, not by the token; a blank token short-circuits
     * to null without reading it.
     */
    suspend fun getCachedUserInfo(token: String): UserInfo? =
        if (token.isBlank()) null else local.getByUserId(UserSession.getUserId())

    suspend fun fetchProfile(token: String): ApiResponse<UserInfo> = call(token, "/api/user/info", null)

    suspend fun updateProfile(token: String, name: String, gender: Int?, birthday: String, region: String): ApiResponse<UserInfo> =
        call(token, "/api/user/profile/update", JsonObject().apply {
            addProperty("nickname", name)
            // A null gender leaves the key out of the body instead of sending a JSON null.
            gender?.let { addProperty("gender", it) }
            addProperty("birthday", birthday)
            addProperty("region", region)
        })

    suspend fun clearLocalProfileCache(userId: String) {
        local.deleteByUserId(userId)
    }

    /** GETs [path] (POSTs [body] when given); a profile answer is kept in the local cache. */
    private suspend fun call(token: String, path: String, body: JsonObject?): ApiResponse<UserInfo> {
        val url = BaseUrlProvider.url(path)
        val response = coroutineScope {
            if (body != null) {
                Post<Response>(url) { setHeader("Authorization", "Bearer $token"); json(body.toString()) }.await()
            } else {
                Get<Response>(url) { setHeader("Authorization", "Bearer $token") }.await()
            }
        }
        // use closes the response once the body is read; a missing body becomes an empty string.
        val text = response.use { it.body?.string().orEmpty() }
        // A body that is not a JSON object skips caching and returns the HTTP status with the raw
        // text.
        val envelope = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
            ?: return ApiResponse(response.code, text)
        // The envelope's code overrides the HTTP status, e.g. HTTP 200 carrying code 401 yields
        // 401.
        val code = envelope.get("code")?.asInt ?: response.code
        // Only code 200 with an object in data produces a profile; anything else leaves data null
        // and the cache untouched.
        val data = envelope.get("data")?.takeIf { code == 200 && it.isJsonObject }?.asJsonObject?.let { json ->
            val userId = json.get("userId")?.asString.orEmpty()
            // The cached entry is reused so fields the answer lacks, such as level, usage and
            // avatar, survive. Without one, a fresh record starts with zeros and the answer's
            // phone.
            val info = (local.getByUserId(userId)?.takeIf { it.userId == userId }
                ?: UserInfo(userId, "", json.get("phone")?.takeIf { !it.isJsonNull }?.asString.orEmpty(), 0, 0, 0, "", 0, "", "", true))
                .copy(
                    userName = json.get("nickname")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                    gender = json.get("gender")?.takeIf { !it.isJsonNull }?.asInt ?: 0,
                    birthday = json.get("birthday")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                    region = json.get("region")?.takeIf { !it.isJsonNull }?.asString.orEmpty(),
                )
            // The merged profile is saved before it is returned, so a later getCachedUserInfo sees
            // it.
            local.saveOrUpdate(info)
            info
        }
        // A JSON null msg or errorCode becomes Kotlin null rather than failing asString.
        return ApiResponse(code, envelope.get("msg")?.takeIf { !it.isJsonNull }?.asString, data, envelope.get("errorCode")?.takeIf { !it.isJsonNull }?.asString)
    }
}
