/*
 * Holds one remote audio tab; every field has a default, so a no-argument construction yields an
 * empty tab.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

@Keep
data class RemoteAudioTab(
    val tabId: Int = 0,
    val name: String = "",
    val iconSrc: String = "",
    val iconUrl: String? = null,
    val sortOrder: Int = 0,
    val isAll: Boolean = false,
    val audioCount: Int = 0
)
