package com.fenritia.cloudsleep.mixsquare.publish

/** Uploads a custom cover, copying the byte array at call time. */
internal suspend fun MixSquarePublishSubmitCoordinator.uploadCoverBlock(
    custom: MixSquarePublishCover.Custom,
    coverBytes: ByteArray?,
): String = uploader(custom, coverBytes?.copyOf())
