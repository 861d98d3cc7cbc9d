/*
 * One sound in a mix recipe, with its volume, play mode, icon and origin; it is Serializable.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep
import com.fenritia.cloudsleep.models.AudioOrigin
import java.io.Serializable
import com.google.gson.annotations.JsonAdapter as UseJsonAdapter

@Keep
data class MixSquareRecipeItemDto(
    @field:UseJsonAdapter(MixSquareAudioIdJsonAdapter::class)
    val audioId: String = "",
    val audioName: String = "",
    val volume: Float = 1f,
    val frequencyMode: String = "continuous",
    val iconSrc: String? = null,
    val iconUrl: String? = null,
    val bgIconColor: String? = null,
    val accessType: String? = null,
    val status: String? = null,
    val originType: AudioOrigin = AudioOrigin.OFFICIAL,
    val assetVersion: Long? = null
) : Serializable {
    /** The sound's name, as the feed's tags read it. */
    val name: String? get() = audioName
}
