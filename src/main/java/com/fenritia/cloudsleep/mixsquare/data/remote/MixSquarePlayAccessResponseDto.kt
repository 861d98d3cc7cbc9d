/*
 * Play access reply; with no values given it defaults to FREE tier, BLOCKED mode and zero preview
 * seconds.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquarePlayAccessResponseDto(
    val accessTier: String = "FREE",
    val playMode: String = "BLOCKED",
    val previewDurationSeconds: Int = 0,
    val blockedReason: String? = null,
    val unavailableAudioIds: List<String> = emptyList(),
)
