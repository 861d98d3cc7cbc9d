package com.fenritia.cloudsleep.mixsquare.publish

/**
 * Bound reference to [AudioResolver.authorize] for a publish form.
 */
internal class MixSquarePublishSubmissionAuthorizer(
    private val receiver: AudioResolver,
) {
    /**
     * The receiver's Result is returned unchanged, with no retry or mapping.
     */
    suspend operator fun invoke(form: MixSquarePublishForm): Result<Unit> =
        receiver.authorize(form)
}
