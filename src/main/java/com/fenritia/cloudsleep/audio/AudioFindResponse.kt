/*
 * Wraps the remote audio items returned by a find request.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

@Keep
data class AudioFindResponse(
    val list: List<RemoteAudioItem> = emptyList()
)
