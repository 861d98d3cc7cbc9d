/*
 * Request body for creating a user-audio upload: idempotency key, file metadata, declared size and
 * the trim window in milliseconds.
 */
package com.fenritia.cloudsleep.useraudio.data.remote

import androidx.annotation.Keep

@Keep
data class UserAudioCreateUploadRequestDto(
    val idempotencyKey: String,
    val displayName: String,
    val originalFilename: String,
    val declaredMimeType: String,
    val declaredSizeBytes: Long,
    val trimStartMs: Long,
    val trimEndMs: Long,
)
