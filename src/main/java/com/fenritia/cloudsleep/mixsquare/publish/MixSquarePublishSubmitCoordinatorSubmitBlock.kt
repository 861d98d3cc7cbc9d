package com.fenritia.cloudsleep.mixsquare.publish

/**
 * Submits the pending form: optionally uploads a custom cover through the single flight, then
 * posts the normalized form. Fails if the generation changed meanwhile, and records [isEdit]
 * from the pending form's origin.
 */
internal suspend fun MixSquarePublishSubmitCoordinator.submitBlock(
    pendingForm: MixSquarePublishForm,
    submitGeneration: Long,
    coverBytes: ByteArray?,
): MixSquarePublishResult {
    // Only Custom covers upload, and an upload failure is rethrown before posting.
    val uploadedAssetId = (pendingForm.cover as? MixSquarePublishCover.Custom)
        ?.let { custom ->
            singleFlight.run {
                uploadCoverBlock(custom, coverBytes)
            }.getOrThrow()
        }
    // The generation is checked after the upload and again after the post, so a newer submission
    // voids this one even after success.
    check(submitGeneration == generation.get()) { "stale publish submission" }

    val submittedForm = pendingForm.normalized()
    val post = submitter(submittedForm, uploadedAssetId)
    check(submitGeneration == generation.get()) { "stale publish response" }

    return MixSquarePublishResult(
        postId = post.postId,
        post = post,
        isEdit = pendingForm.origin is MixSquarePublishOrigin.Edit,
    )
}
