/*
 * Holds one page of a tab's audio items, with defaults of page 1 and page size 50.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep

@Keep
data class TabAudiosResponse(
    val tabId: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 50,
    val total: Int = 0,
    val hasMore: Boolean = false,
    val list: List<RemoteAudioItem> = emptyList()
)
