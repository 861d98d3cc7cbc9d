/*
 * Gson data model for the user-audio client settings: storage mode, upload and rollout switches,
 * per-tier quotas, and size and duration caps; nullable limits stay null when the JSON omits them.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter

@Keep
data class UserAudioClientConfigDto(
    @JsonAdapter(UserAudioStorageModeTypeAdapter::class)
    val storageMode: UserAudioStorageMode = UserAudioStorageMode.UNKNOWN,
    val uploadEnabled: Boolean = false,
    val eligible: Boolean = false,
    val rolloutPercent: Int = 0,
    val freeQuotaCount: Int = 5,
    val memberQuotaCount: Int = 100,
    val freePublicPostLimit: Int? = null,
    val memberPublicPostLimit: Int? = null,
    val freeQuotaBytes: Long? = null,
    val memberQuotaBytes: Long? = null,
    val maxSourceSizeBytes: Long = 0,
    val maxSourceDurationMs: Long = 0,
    val maxClipDurationMs: Long = 0,
    val encryptedCacheMaxBytes: Long? = null,
    val squarePublishEnabled: Boolean = false,
)
