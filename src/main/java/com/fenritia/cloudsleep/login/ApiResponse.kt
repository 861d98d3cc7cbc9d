package com.fenritia.cloudsleep.login

/** A backend call's answer: the API [code] (200 is success), its text, its [data] and the server's error code. */
data class ApiResponse<T>(
    val code: Int,
    val msg: String? = null,
    val data: T? = null,
    val errorCode: String? = null,
)
