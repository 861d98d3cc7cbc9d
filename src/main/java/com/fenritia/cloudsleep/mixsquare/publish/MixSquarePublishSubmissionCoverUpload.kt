/*
 * Uploads a custom cover's bytes through the repository and returns its string result, naming the
 * file from the MIME type.
 */
package com.fenritia.cloudsleep.mixsquare.publish

internal suspend fun MixSquarePublishSubmission.uploadCover(
    custom: MixSquarePublishCover.Custom,
    bytes: ByteArray?,
): String {
    // Null bytes throw IllegalArgumentException before any upload starts.
    val imageBytes = requireNotNull(bytes) { "custom cover bytes missing" }
    return repository.uploadCoverImage(
        contentType = custom.mimeType,
        fileName = if (custom.mimeType == "image/png") "mix-cover.png" else "mix-cover.jpg",
        bytes = imageBytes,
    )
}
