/*
 * Describes one audio entry of a synced favorite mix for Gson. SerializedName fixes the JSON keys
 * and @Keep keeps the class through shrinking. The audioId is read through
 * FlexibleAudioIdTypeAdapter.
 */
package com.fenritia.cloudsleep.login

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.fenritia.cloudsleep.models.AudioFrequencyMode
import com.fenritia.cloudsleep.models.AudioOrigin
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

@Keep
data class SyncFavoriteAudioItem(
    @JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    @SerializedName("audioId")
    val audioId: String,
    @SerializedName("originType")
    val originType: AudioOrigin = AudioOrigin.OFFICIAL,
    @SerializedName("assetVersion")
    val assetVersion: Long? = null,
    @SerializedName("volume")
    val volume: Float,
    @SerializedName("frequencyMode")
    val frequencyMode: AudioFrequencyMode? = null
)
