/*
 * Generic response wrapper: the payload may arrive in data or obj, code defaults to 200, and
 * errorCode plus raw JSON details hold extra error info.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.JsonElement

@Keep
data class UserAudioEnvelope<T>(
    val code: Int = 200,
    val msg: String = "",
    val data: T? = null,
    val obj: T? = null,
    val errorCode: String? = null,
    val details: JsonElement? = null,
)
