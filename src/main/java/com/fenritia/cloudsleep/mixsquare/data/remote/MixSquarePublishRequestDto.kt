/*
 * Body sent to publish a mix: title is the only field without a default, so every other value may
 * be omitted.
 */
package com.fenritia.cloudsleep.mixsquare.data.remote

import androidx.annotation.Keep

@Keep
data class MixSquarePublishRequestDto(
    val postId: String? = null,
    val sourceMixId: String? = null,
    val coverUploadId: String? = null,
    val defaultCoverId: Int? = null,
    val title: String,
    val description: String? = null,
    val tagIds: List<Int> = emptyList(),
    val customTag: String? = null,
    val audioList: List<MixSquareRecipeItemDto>? = null
)
