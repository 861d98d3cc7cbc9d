/*
 * A synced favorite mix for Gson. mixId may be absent, and audioList holds the mix's audio
 * entries.
 */
package com.fenritia.cloudsleep.login

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SyncFavoriteMix(
    @SerializedName("mixId")
    val mixId: String? = null,
    @SerializedName("mixName")
    val mixName: String,
    @SerializedName("mixDescription")
    val mixDescription: String,
    @SerializedName("audioList")
    val audioList: List<SyncFavoriteAudioItem>
)
