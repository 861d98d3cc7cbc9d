/*
 * Carries one user-audio list reply (config, quota, asset items and server time), with every field
 * defaulted so it can be built with no arguments.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep

@Keep
data class UserAudioListResponseDto(
    val config: UserAudioClientConfigDto = UserAudioClientConfigDto(),
    val quota: UserAudioQuotaDto = UserAudioQuotaDto(),
    val items: List<UserAudioAssetDto> = emptyList(),
    val serverTimeMs: Long = 0L,
)
