/*
 * Rename request body. @Keep stops shrinking from renaming the fields Gson reads as keys, and
 * audioId serializes through FlexibleAudioIdTypeAdapter.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.fenritia.cloudsleep.models.FlexibleAudioIdTypeAdapter

@Keep
data class UserAudioRenameRequestDto(
    @JsonAdapter(FlexibleAudioIdTypeAdapter::class)
    val audioId: String,
    val displayName: String,
)
