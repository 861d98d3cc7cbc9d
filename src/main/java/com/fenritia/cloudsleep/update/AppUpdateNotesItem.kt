/*
 * Plain data for one update-notes entry; every property has a default, so no-argument construction
 * works.
 */
package com.fenritia.cloudsleep.update

import androidx.annotation.Keep

@Keep
data class AppUpdateNotesItem(
    val itemKey: String = "",
    val title: String = "",
    val description: String = "",
    val iconBackgroundColor: String = "",
    val iconUrl: String = "",
    val iconUrlExpiresAtMs: Long = 0L,
)
