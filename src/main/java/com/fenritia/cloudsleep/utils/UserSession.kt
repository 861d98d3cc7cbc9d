package com.fenritia.cloudsleep.utils

import com.fenritia.cloudsleep.session.AuthSessionStamp
import com.fenritia.cloudsleep.session.SessionManager
import com.tencent.mmkv.MMKV

/**
 * The signed-in user as stored in MMKV: the auth token and user id that sign-in writes
 * (key_auth_token, key_auth_user_id; deleting the account removes them), the profile bits shown
 * offline, and the plain stored settings that the screens read through it. Nobody signed in, or
 * only one of token and user id stored, is the guest state. SessionManager turns a change of
 * these into a new session generation.
 */
object UserSession {

    private const val KEY_AUTH_TOKEN = "key_auth_token"
    private const val KEY_AUTH_USER_ID = "key_auth_user_id"
    private const val KEY_NICKNAME = "key_user_nickname"
    private const val KEY_AVATAR_URL = "key_user_avatar_url"

    private val mmkv: MMKV
        get() = ViewEffectsHelper.defaultMMKV

    @JvmStatic
    fun isLoggedIn(): Boolean = getToken().isNotBlank() && getUserId().isNotBlank()

    /** The stored user id; empty for a guest. */
    @JvmStatic
    fun getUserId(): String = mmkv.decodeString(KEY_AUTH_USER_ID, "").orEmpty()

    @JvmStatic
    fun currentUserId(): String = getUserId()

    /** The stored auth token; empty for a guest. */
    @JvmStatic
    fun getToken(): String = mmkv.decodeString(KEY_AUTH_TOKEN, "").orEmpty()

    @JvmStatic
    fun accessToken(): String = getToken()

    /** The auth token, or null when none is stored. */
    @JvmStatic
    fun getAuthToken(): String? = getToken().ifBlank { null }

    /** The auth session as it stands now, to be checked later with [isCurrent]. */
    internal fun captureAuthSession(): AuthSessionStamp {
        val generation = SessionManager.currentGeneration()
        return AuthSessionStamp(getToken(), generation, getUserId())
    }

    @JvmStatic
    fun current(): AuthSessionStamp = captureAuthSession()

    /** Whether [session] is still the signed-in session: false once anyone signed in or out since. */
    @JvmStatic
    fun isCurrent(session: AuthSessionStamp): Boolean = SessionManager.isCurrent(session.generation)

    @JvmStatic
    fun nickname(): String = mmkv.decodeString(KEY_NICKNAME, "").orEmpty()

    @JvmStatic
    fun setAvatarUrl(url: String) {
        mmkv.encode(KEY_AVATAR_URL, url)
    }

    @JvmStatic
    fun getString(key: String, defaultValue: String?): String? = mmkv.decodeString(key, defaultValue)

    @JvmStatic
    fun saveString(key: String, value: String) {
        mmkv.encode(key, value)
    }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = mmkv.decodeBool(key, defaultValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        mmkv.encode(key, value)
    }

    @JvmStatic
    fun remove(key: String) {
        mmkv.removeValueForKey(key)
    }

    /** The group (SCENE or SOUNDS) that played last, or null. */
    @JvmStatic
    fun activeGroup(): String? = mmkv.decodeString("key_last_active_group", null)

    @JvmStatic
    fun saveGroupSelection(group: String, selection: Set<String>) {
        mmkv.encode("key_group_selection_$group", selection)
    }

    @JvmStatic
    fun saveGroupData(group: String, data: Map<String, Any?>) {
        mmkv.encode("key_group_data_$group", org.json.JSONObject(data).toString())
    }

    @JvmStatic
    fun saveGroupState(group: String, state: Map<String, Any?>) {
        mmkv.encode("key_group_state_$group", org.json.JSONObject(state).toString())
    }

    // Add-widget dialog
    /** The mix mode the widget preview names: the group that played last (SCENE or SOUNDS). */
    @JvmStatic
    fun audioMode(): String? = activeGroup()

    /** The title the widget shows when none is stored for it: the one played last. */
    @JvmStatic
    fun defaultAudioTitle(): String = mmkv.decodeString("key_last_play_audio_title", "").orEmpty()
}
