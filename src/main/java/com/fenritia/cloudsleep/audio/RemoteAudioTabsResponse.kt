/*
 * Wraps a list of remote audio tabs, which is empty when none are given.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

@Keep
data class RemoteAudioTabsResponse(
    val list: List<RemoteAudioTab> = emptyList()
)
