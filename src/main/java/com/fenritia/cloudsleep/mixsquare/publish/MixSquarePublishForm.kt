/*
 * Holds a mix's publish form state, defaulting to an empty new post, and yields a cleaned copy
 * through normalized().
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquareRecipeItemDto
import com.fenritia.cloudsleep.models.AudioOrigin
import java.io.Serializable

data class MixSquarePublishForm(
    val origin: MixSquarePublishOrigin = MixSquarePublishOrigin.New,
    val cover: MixSquarePublishCover = MixSquarePublishCover.None,
    val title: String = "",
    val description: String = "",
    val recipe: List<MixSquareRecipeItemDto> = emptyList(),
    val officialTagIds: List<Int> = emptyList(),
    val customTag: String = "",
) : Serializable {
    /**
     * Idempotent: the trimming, the tag filter and the frequency mapping give the same result when
     * applied again.
     */
    fun normalized(): MixSquarePublishForm = copy(
        title = title.trim(),
        description = description.trim(),
        recipe = recipe.map {
                dto ->
            dto.copy(
                audioName = dto.audioName.trim(),
                // User-provided audio is always published as continuous
                frequencyMode = when (dto.originType) {
                    AudioOrigin.USER -> "continuous"
                    else -> dto.frequencyMode
                },
            )
    },
        officialTagIds = officialTagIds.filter { it > 0 }.distinct(),
        customTag = customTag.trim(),
    )
}
