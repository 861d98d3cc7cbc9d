/*
 * Single-field request body; @Keep stops shrinking from renaming the sessionId key.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep

@Keep
data class UserAudioSessionRequestDto(
    val sessionId: String,
)
