/*
 * Describes one remote audio entry as read from JSON by Gson: its name, category, artwork, access
 * flags, versions and origin. Every constructor parameter has a default, so Kotlin also generates
 * a no-argument constructor, and keys missing from the JSON keep these defaults. The audioId value
 * is routed through FlexibleAudioIdTypeAdapter.
 */
package com.fenritia.cloudsleep.audio

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

@Keep
data class RemoteAudioItem(
    @JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    val audioId: String = "",
    val name: String = "",
    val category: String? = null,
    val tabId: Int? = null,
    val appUri: String = "",
    val bgIconColor: String = "",
    val imageSrc: String = "",
    val iconSrc: String = "",
    val imageUrl: String? = null,
    val iconUrl: String? = null,
    val playCount: Long? = null,
    val memberOnly: Boolean = false,
    val locked: Boolean = false,
    val newBadgeEnabled: Boolean = false,
    val accessType: String? = null,
    val durationMs: Long? = null,
    val resourceVersion: Int? = null,
    val assetVersion: Long? = null,
    val originType: AudioOrigin = AudioOrigin.OFFICIAL,
    val ownerCacheScope: String? = null,
    val privateUrlExpiresAtMs: Long? = null,
    val intermittentEnabled: Boolean = false,
)
