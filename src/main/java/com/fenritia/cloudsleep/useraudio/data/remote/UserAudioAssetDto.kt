/*
 * Gson model of one user audio asset. Every parameter has a default, so Kotlin emits a no-argument
 * constructor, and Gson keeps these defaults for fields missing from the JSON. @Keep stops
 * shrinking from renaming the fields that Gson matches by name.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

/**
 * A status that is null or not recognised decodes to UNKNOWN through
 * UserAudioAssetStatusTypeAdapter rather than failing the parse.
 */
@Keep
data class UserAudioAssetDto(
    // audioId 由 FlexibleAudioIdTypeAdapter 解析为字符串
    @JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    val audioId: String = "",
    val localAudioId: String? = null,
    val name: String = "",
    @JsonAdapter(UserAudioAssetStatusTypeAdapter::class)
    val status: UserAudioAssetStatus = UserAudioAssetStatus.UNKNOWN,
    val durationMs: Long? = null,
    val sourceSizeBytes: Long? = null,
    val assetVersion: Long? = null,
    val resourceVersion: Long? = null,
    val originType: AudioOrigin = AudioOrigin.USER,
    val accessType: String = "owner",
    val continuous: Boolean = true,
    val failureCode: String? = null,
    val retryCount: Int? = null,
    val createdAtMs: Long = 0L,
    val updatedAtMs: Long = 0L,
    val sourceRevision: Long? = null,
)
