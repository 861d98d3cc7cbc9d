/*
 * Holds a Gson-parsed upload session; since every field has a default, absent strings stay empty,
 * times stay 0 and the mode stays UNKNOWN.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

@Keep
data class UserAudioUploadSessionDto(
    val sessionId: String = "",
    @JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    val audioId: String = "",
    @JsonAdapter(UserAudioUploadModeTypeAdapter::class)
    val uploadMode: UserAudioUploadMode = UserAudioUploadMode.UNKNOWN,
    val uploadHost: String = "",
    val objectKey: String = "",
    val token: String = "",
    val expiresAtMs: Long = 0L,
    val tokenExpiresAtMs: Long = 0L,
    val partSizeBytes: Long? = null,
)
