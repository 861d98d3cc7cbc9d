/*
 * Request body naming one asset by audioId, which is converted through FlexibleAudioIdTypeAdapter.
 * @Keep preserves the field name for Gson.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

@Keep
data class UserAudioAssetRequestDto(
    @JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    val audioId: String,
)
