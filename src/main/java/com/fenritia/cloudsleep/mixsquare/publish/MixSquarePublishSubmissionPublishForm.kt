/*
 * Turns a publish form into a request for the repository's API and returns the post it answers
 * with. The origin supplies the post id and source mix, and a default cover supplies its id.
 */
package com.fenritia.cloudsleep.mixsquare.publish

import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePostDto
import com.fenritia.cloudsleep.mixsquare.data.remote.MixSquarePublishRequestDto

/** Create or edit a post from a normalized form and optional uploaded cover asset reference. */
internal suspend fun MixSquarePublishSubmission.publishForm(
    form: MixSquarePublishForm,
    customAssetId: String?,
): MixSquarePostDto {
    val normalized = form.normalized()
    // Only an Edit origin carries a post id; other origins send null.
    val editingPostId = (normalized.origin as? MixSquarePublishOrigin.Edit)?.postId
    val sourceMixId = when (normalized.origin) {
        is MixSquarePublishOrigin.Edit -> normalized.origin.sourceMixId
        is MixSquarePublishOrigin.Collection -> normalized.origin.sourceMixId
        MixSquarePublishOrigin.New -> null
    }
    // A blank description or custom tag is sent as null, and each recipe entry is copied.
    val request = MixSquarePublishRequestDto(
        postId = editingPostId,
        sourceMixId = sourceMixId,
        coverUploadId = customAssetId,
        defaultCoverId = (normalized.cover as? MixSquarePublishCover.Default)?.defaultCoverId,
        title = normalized.title,
        description = normalized.description.takeIf { it.isNotBlank() },
        tagIds = normalized.officialTagIds,
        customTag = normalized.customTag.takeIf { it.isNotBlank() },
        audioList = normalized.recipe.map { it.copy() },
    )
    // An Edit origin updates the existing post; New and Collection origins create one.
    return if (form.origin is MixSquarePublishOrigin.Edit) {
        repository.api.updatePost(request)
    } else {
        repository.api.createPost(request)
    }
}
