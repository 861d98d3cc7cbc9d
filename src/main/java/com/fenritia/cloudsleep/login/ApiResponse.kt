package com.fenritia.cloudsleep.login

/**
 * The backend's answer envelope: its API [code] (200 is success), its text, its payload and the
 * server's error code. The leaderboard's parser names the payload `obj`.
 */
data class ApiResponse<T>(
    val code: Int,
    val msg: String? = null,
    val data: T? = null,
    val errorCode: String? = null,
) {
    constructor(code: Int, msg: String?, obj: T?) : this(code, msg, obj, null)

    val obj: T? get() = data
    val message: String get() = msg.orEmpty()
}
