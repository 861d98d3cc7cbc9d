/*
 * Generic response wrapper where code defaults to 200 and the payload may arrive in data or obj.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquareEnvelope<T>(
    val code: Int = 200,
    val msg: String = "",
    val data: T? = null,
    val obj: T? = null,
    val errorCode: String? = null,
)
