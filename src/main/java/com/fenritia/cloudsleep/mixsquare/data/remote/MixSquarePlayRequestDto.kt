/*
 * Play event body: post ID, event ID, client start time and device ID.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquarePlayRequestDto(
    val postId: String,
    val playEventId: String,
    val clientStartedAt: Long,
    val deviceId: String,
)
