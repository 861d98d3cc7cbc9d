package com.fenritia.cloudsleep.login

/** The backend's answer envelope: its API [code] (200 is success), its text, its payload and the server's error code. */
data class ApiResponse<T>(
    val code: Int,
    val msg: String? = null,
    val obj: T? = null,
    val errorCode: String? = null,
) {
    val data: T? get() = obj
    val message: String get() = msg.orEmpty()
}
