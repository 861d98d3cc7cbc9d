package com.fenritia.cloudsleep.login

/** The backend's answer envelope: its code, its message and its payload. */
data class ApiResponse<T>(
    val code: Int,
    val msg: String = "",
    val obj: T? = null,
) {
    val data: T? get() = obj
    val message: String get() = msg
}
