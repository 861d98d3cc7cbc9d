/*
 * Holds the top-level list of audio categories, which is empty when the key is absent.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

@Keep
data class RemoteAudioListResponse(
    val list: List<RemoteAudioCategory> = emptyList(),
)
